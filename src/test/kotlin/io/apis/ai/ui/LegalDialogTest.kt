/*
 * Shows LegalDialog and checks that the imprint text shows first, then that a click on Datenschutz
 * shows the privacy text.
 */
package io.apis.ai.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.apis.ai.ui.components.LegalDialog
import org.junit.Rule
import org.junit.Test

class LegalDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachSectionShowsItsBundledText() {
        rule.setContent { ApisTheme { LegalDialog(onDismiss = {}) } }
        rule.onNodeWithText("Impressum / Imprint", substring = true).assertExists()
        rule.onNodeWithText("Datenschutz").performClick()
        rule.onNodeWithText("Datenschutz / Privacy", substring = true).assertExists()
    }
}
