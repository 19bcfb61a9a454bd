package io.apis.ai.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Properties

/**
 * Translation lookup backed by Compose state, so the language can be
 * switched at runtime and readers of [strings] observe the change.
 *
 * Lookup precedence:
 *  1. `strings_<language>.properties` for the selected language,
 *  2. `strings_de.properties` as a fallback for keys missing from
 *     the selected language.
 *
 * [setLanguage] falls back to German if the requested code isn't in
 * [supportedLanguages].
 */
object I18n {
    data class Language(val code: String, val displayName: String)

    /**
     * Languages offered in the settings picker. Display names are
     * written in their own language.
     */
    val supportedLanguages: List<Language> = listOf(
        Language("de", "Deutsch"),
        Language("en", "English"),
        Language("es", "Español"),
        Language("fr", "Français"),
    )

    /**
     * Fallback language for missing keys and unsupported codes, and the language selected at
     * startup.
     */
    const val SOURCE_LANGUAGE = "de"
    /**
     * Used only by systemLanguage when the device language is unsupported. The startup language is
     * SOURCE_LANGUAGE.
     */
    const val DEFAULT_LANGUAGE = "en"

    private val supportedCodes: Set<String> = supportedLanguages.map { it.code }.toSet()

    var currentLanguage: String by mutableStateOf(SOURCE_LANGUAGE)
        private set

    /**
     * Resources are read when the object is first initialised.
     */
    var strings: Strings by mutableStateOf(load(SOURCE_LANGUAGE))
        private set

    /** Reports whether [language] is one of the supported language codes. */
    fun isSupported(language: String): Boolean = language in supportedCodes

    /**
     * Switches the active language. Unsupported codes fall back to
     * German (the source language). No-op if the target equals the
     * current language so observers don't see spurious updates.
     */
    fun setLanguage(language: String) {
        val target = language.takeIf { isSupported(it) } ?: SOURCE_LANGUAGE
        // Returning early skips reloading the resources and avoids a state write that would notify
        // observers.
        if (target == currentLanguage) return
        currentLanguage = target
        strings = load(target)
    }

    /**
     * Returns the device's primary language if we support it,
     * otherwise the default language.
     */
    fun systemLanguage(): String {
        // Only the language part is used, so a de_AT locale gives "de" and the region is ignored.
        val code = Locale.getDefault().language.lowercase()
        return if (isSupported(code)) code else DEFAULT_LANGUAGE
    }

    private fun load(language: String): Strings {
        val own = loadProperties(language)
        if (language == SOURCE_LANGUAGE) return Strings(own)
        val fallback = loadProperties(SOURCE_LANGUAGE)
        // In a Map plus, the right-hand side wins, so the selected language overrides German for
        // every key it defines.
        return Strings(fallback + own)
    }

    private fun loadProperties(language: String): Map<String, String> {
        val props = Properties()
        val resource = "i18n/strings_$language.properties"
        val stream = I18n::class.java.classLoader.getResourceAsStream(resource)
            ?: return emptyMap()
        // UTF-8 reader, because Properties.load on a raw stream decodes ISO-8859-1.
        stream.use { props.load(InputStreamReader(it, StandardCharsets.UTF_8)) }
        return props.entries.associate { it.key.toString() to it.value.toString() }
    }
}
