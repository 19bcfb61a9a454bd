/*
 * Renders MarkdownText in the app theme and checks, through the semantics tree, how headings,
 * inline and display math, code, tables, lists and tree blocks are laid out. It also checks that
 * unpaired markers and dollar amounts stay literal and that text without markup shows unchanged.
 */
package io.apis.ai.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import io.apis.ai.ui.components.MarkdownText
import org.junit.Rule
import org.junit.Test

class MarkdownTextTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun codeTableListMathAndTreeAreLaidOut() {
        // The lines are joined with \n into one document, with blank lines between the blocks.
        val md = listOf(
            "# Übersicht",
            "Fläche ist \$x^2\$ groß.",
            "",
            "Für \$x \\in [0, 1)\$ ist \$\\mathbf{\\alpha}\$ fest.",
            "",
            "```kotlin",
            "val answer = 42",
            "```",
            "",
            "| Name | Wert |",
            "|------|:----:|",
            "| a    | 1    |",
            "",
            "- eins",
            "- zwei",
            "",
            "\$\$\\frac{a}{b}\$\$",
            "",
            "```",
            "projekt",
            "├── src",
            "│   └── Main.kt",
            "└── README.md",
            "```",
        ).joinToString("\n")
        rule.setContent { ApisTheme { MarkdownText(md) } }

        rule.onNodeWithText("Übersicht").assertExists()
        // Inline math flattens to text with a raised exponent.
        rule.onNodeWithText("Fläche ist x2 groß.").assertExists()
        // A half-open interval keeps its own closing bracket, and a bold Greek letter shows the letter.
        rule.onNodeWithText("Für x ∈ [0, 1) ist α fest.").assertExists()
        // The code block shows its content without the fence lines.
        rule.onNodeWithText("val answer = 42").assertExists()
        // A table cell shows the text of its column header.
        rule.onNodeWithText("Wert").assertExists()
        rule.onNodeWithText("zwei").assertExists()
        // Display math is drawn as an image described by its LaTeX.
        rule.onNodeWithContentDescription("\\frac{a}{b}").assertExists()
        // The tree block shows one chip per node.
        rule.onNodeWithText("Main.kt").assertExists()
        rule.onNodeWithText("README.md").assertExists()
    }

    @Test
    fun unclosedMarkersPricesAndSnakeCaseStayLiteral() {
        // The ** has no closing pair, the $ signs precede digits as prices, and the underscores
        // are inside a word, so the node must show the whole text exactly as given.
        val text = "Preis **ohne Ende: \$5 bis \$10 für snake_case_name"
        rule.setContent { ApisTheme { MarkdownText(text) } }
        rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun plainTextSkipsTheParser() {
        // A sentence without markup must show as one unchanged text node.
        rule.setContent { ApisTheme { MarkdownText("Nur ein Satz ohne Auszeichnung") } }
        rule.onNodeWithText("Nur ein Satz ohne Auszeichnung").assertExists()
    }
}
