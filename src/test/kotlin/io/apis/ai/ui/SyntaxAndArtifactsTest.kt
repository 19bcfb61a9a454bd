/*
 * Unit tests for the syntax highlighter, for artifact extraction from a conversation and for SVG
 * rendering. They read colours from the span styles of the highlighted AnnotatedString. They feed
 * StoredMessages to ArtifactExtractor and check which code and SVG artifacts come out, and they
 * render an SVG string to a bitmap whose size is checked.
 */
package io.apis.ai.ui

import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.ChatArtifact
import io.apis.ai.ui.components.ArtifactExtractor
import io.apis.ai.ui.components.SvgRenderer
import io.apis.ai.ui.components.SyntaxHighlighter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SyntaxAndArtifactsTest {

    @Test
    fun kotlinIsHighlighted() {
        // The escaped dollar keeps $name as literal text in the sample.
        val code = "fun greet(name: String) = \"Hallo \$name\" // Gruß\n"
        val text = SyntaxHighlighter.highlight(code, "kt")
        // The highlighted text is the input without its trailing newline.
        assertEquals(code.trimEnd('\n'), text.text)
        // colorOf returns the colour of the first span that covers exactly the token and has a
        // colour that is set and visible; Color.Unspecified has value 0, and a zero alpha is
        // invisible.
        fun colorOf(token: String) = text.spanStyles
            .filter { text.text.substring(it.start, it.end) == token }
            .mapNotNull { it.item.color.takeIf { c -> c.value != 0UL && c.alpha > 0f } }
            .firstOrNull()
        val keyword = assertNotNull(colorOf("fun"))
        val type = assertNotNull(colorOf("String"))
        val string = assertNotNull(colorOf("\"Hallo \$name\""))
        val comment = assertNotNull(colorOf("// Gruß"))
        // Keyword, type, string and comment must each get a different colour.
        assertEquals(4, setOf(keyword, type, string, comment).size)
        // A plain identifier such as greet gets no colour at all.
        assertNull(colorOf("greet"))
    }

    @Test
    fun languageAliasesAndUnknownLanguages() {
        // Input is trimmed and matched without regard to case, so " KTS " resolves to kotlin.
        assertEquals("kotlin", SyntaxHighlighter.resolveLanguage(" KTS "))
        // Blank input resolves to no language.
        assertNull(SyntaxHighlighter.resolveLanguage("  "))
        assertTrue(SyntaxHighlighter.isSupported("py"))
        assertFalse(SyntaxHighlighter.isSupported("cobol"))
        // Unknown languages keep only the monospace font, no colours.
        assertTrue(SyntaxHighlighter.highlight("MOVE A TO B", "cobol").spanStyles.all { it.item.color.alpha == 0f || it.item.color.value == 0UL })
    }

    /**
     * A 40 by 20 SVG; the rendered bitmap must have that size.
     */
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="40" height="20"><rect width="40" height="20" fill="#2DD4BF"/></svg>"""

    @Test
    fun artifactsAreExtractedFromAReplyAndTheSvgRenders() {
        val reply = StoredMessage(
            id = "m1", role = MessageRole.ASSISTANT,
            content = "Hier:\n```python\nprint('hallo')\n```\nund\n```svg\n$svg\n```\n",
        )
        // The user's Kotlin block is expected to be ignored, so only the reply's Python block
        // becomes a Code artifact.
        val question = StoredMessage(id = "u1", role = MessageRole.USER, content = "```kotlin\nval x = 1\n```")
        val artifacts = ArtifactExtractor.extractFromConversation(listOf(question, reply))

        val code = artifacts.filterIsInstance<ChatArtifact.Code>().single()
        assertEquals("python", code.language)
        assertEquals("print('hallo')", code.content)
        // The one SVG artifact's content must render to a bitmap, not null.
        val image = assertNotNull(SvgRenderer.renderToImageBitmap(artifacts.filterIsInstance<ChatArtifact.Svg>().single().content))
        assertEquals(40, image.width)
        assertEquals(20, image.height)
    }

    @Test
    fun codeAlreadyWrittenByAToolIsNotRepeatedAndBrokenSvgGivesNull() {
        val source = "def add(a, b):\n    return a + b  # sum of both values"
        val written = StoredMessage(
            id = "m1", role = MessageRole.ASSISTANT, content = "",
            toolCalls = listOf(StoredToolCall("c1", "local_write_file", """{"path":"a.py","content":${"\"" + source.replace("\n", "\\n") + "\""}}""")),
        )
        val shown = StoredMessage(id = "m2", role = MessageRole.ASSISTANT, content = "```python\n$source\n```")
        // The reply shows the same code the tool call wrote, so nothing is extracted.
        assertTrue(ArtifactExtractor.extractFromConversation(listOf(written, shown)).isEmpty())
        // A truncated SVG must render to null rather than throw.
        assertNull(SvgRenderer.renderToImageBitmap("<svg><rect"))
    }
}
