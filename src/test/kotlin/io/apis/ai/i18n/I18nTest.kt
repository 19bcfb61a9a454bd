/*
 * Checks I18n language selection, placeholder filling, the choice between plural keys and the
 * fallback to German. It also checks that every supported language's properties file holds exactly
 * the German key set.
 */
package io.apis.ai.i18n

import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class I18nTest {
    /**
     * The language is global state in I18n, so it is reset after each test to keep the tests
     * independent.
     */
    @AfterTest
    fun reset() = I18n.setLanguage(I18n.SOURCE_LANGUAGE)

    @Test
    fun `lookup follows the selected language, fills placeholders and falls back to German`() {
        I18n.setLanguage("en")
        assertEquals("en", I18n.currentLanguage)
        assertEquals("Open Main.kt", I18n.strings.format("diff.openFile", "Main.kt"))
        assertEquals("3 of 5 open", I18n.strings.format("tasks.openCount", 3, 5))
        // A count of 1 picks the one key and 2 picks the other key; the last argument fills the
        // placeholder.
        assertEquals("1 file changed", I18n.strings.plural("diff.fileCountOne", "diff.fileCountOther", 1, 1))
        assertEquals("2 files changed", I18n.strings.plural("diff.fileCountOne", "diff.fileCountOther", 2, 2))

        // An unsupported language selects German, the source language.
        I18n.setLanguage("xx")
        assertEquals("de", I18n.currentLanguage)
        assertEquals("Main.kt öffnen", I18n.strings.format("diff.openFile", "Main.kt"))
        // A missing key yields the key in angle brackets instead of throwing.
        assertEquals("<no.such.key>", I18n.strings["no.such.key"])
    }

    @Test
    fun `every offered language holds every German key`() {
        fun keys(lang: String) = Properties().apply {
            I18n::class.java.classLoader.getResourceAsStream("i18n/strings_$lang.properties")!!.use { load(it.reader()) }
        }.stringPropertyNames()
        val german = keys("de")
        for (lang in I18n.supportedLanguages.map { it.code }) {
            // Equal sets mean a language neither lacks a German key nor carries an extra one.
            assertEquals(german, keys(lang), "strings_$lang.properties")
        }
    }
}
