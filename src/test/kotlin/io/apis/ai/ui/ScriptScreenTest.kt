package io.apis.ai.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ChatController
import io.apis.ai.engine.ControllerFixture
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.i18n.I18n
import io.apis.ai.storage.ScriptStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The Skripte tab of the App on a real ChatController: a bash script with two required arguments. */
class ScriptScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var controller: ChatController
    private lateinit var scriptId: String

    @Before
    fun createScript() {
        ControllerFixture.useStandIn()
        // The escaped dollars make the file hold $1 and $2 for bash to fill in; the script prints
        // "Hallo <first> aus <second>".
        val file = Files.writeString(Files.createTempDirectory("apis-scripts").resolve("greet.sh"), "echo \"Hallo \$1 aus \$2\"\n")
        controller = ControllerFixture.controller()
        rule.setContent { App(controller) }

        rule.onNodeWithTag("sidebarTab-SCRIPTS").performClick()
        rule.onNodeWithTag("sidebarNewScript").performClick()
        // The field is cleared first so the typed name replaces whatever it held.
        node("scriptName").performTextClearance()
        node("scriptName").performTextInput("Gruß")
        node("scriptPath").performTextInput(file.toString())
        // Each click adds one argument row; the rows are tagged argName-0 and argName-1 in the
        // order they were added.
        node("addArgument").performClick()
        node("addArgument").performClick()
        node("argName-0").performTextInput("wer")
        node("argName-1").performTextInput("ort")
        node("saveScript").performClick()
        // Saving makes the new script the active one, which is how its id is obtained.
        scriptId = controller.activeScriptId!!
        // runOnIdle waits until pending UI work has settled before the store is read.
        rule.runOnIdle { assertEquals(listOf("wer", "ort"), ScriptStore.load(scriptId)!!.arguments.map { it.name }) }
    }

    /** The editor scrolls, so a field below the fold is scrolled to first. */
    private fun node(tag: String) = rule.onNodeWithTag(tag).performScrollTo()

    @After
    fun stop() = controller.close()

    @Test
    fun `the script runs with the values typed in, shows its output and is deleted`() {
        node("runArg-0").performTextInput("Anna")
        node("runArg-1").performTextInput("Bonn")
        node("runScript").performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("Hallo Anna aus Bonn")).fetchSemanticsNodes().isNotEmpty()
        }
        // The recorded command is bash, the stored path, then each value in single quotes in
        // argument order.
        assertEquals("bash ${ScriptStore.load(scriptId)!!.path} 'Anna' 'Bonn'", controller.scriptRuns[scriptId]!!.command)

        // The delete button is found in the unmerged tree, where its own tag is still visible.
        rule.onNodeWithTag("sidebarScriptDelete", useUnmergedTree = true).performClick()
        // Removal from the controller is awaited before the store is checked for null.
        rule.waitUntil(5_000) { controller.scripts.none { it.id == scriptId } }
        assertNull(ScriptStore.load(scriptId))
    }

    @Test
    fun `a required argument left empty refuses the run`() {
        node("runArg-0").performTextInput("Anna")
        node("runScript").performClick()
        // Only the first argument is filled in, so the refusal names the second one, ort, and no
        // run is recorded for the script.
        node("runRefusal").assertTextEquals(I18n.strings.format("script.missingRequired", "ort"))
        assertNull(controller.scriptRuns[scriptId])
    }
}
