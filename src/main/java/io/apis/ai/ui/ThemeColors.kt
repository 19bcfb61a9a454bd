package io.apis.ai.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Vollständiger Farbsatz für eine Theme-Variante (Stitch-Phase + Reader-Pair).
 *
 * Mapping zu Material3-ColorScheme:
 *  - accent           → cs.primary             (Buttons, Indikatoren, fokussierte Borders)
 *  - onAccent         → cs.onPrimary           (Text auf primary-Background)
 *  - accentSoft       → cs.primaryContainer    (Pill-BG, Tag-BG, soft-Variante)
 *  - accentBright     → cs.onPrimaryContainer  (Text auf accentSoft/primaryContainer)
 *  - accentBright     → cs.secondary           (Sekundäre Akzent-Elemente)
 *  - onAccent         → cs.onSecondary         (Text auf secondary)
 *  - accentSoft       → cs.secondaryContainer
 *  - accentBright     → cs.onSecondaryContainer
 *  - bgMain           → cs.background          (Haupt-Hintergrund)
 *  - textMain         → cs.onBackground        (Default-Text)
 *  - bgSurface        → cs.surface             (Card-Hintergrund)
 *  - textMain         → cs.onSurface           (Default-Text auf Surfaces)
 *  - bgPrompt         → cs.surfaceVariant      (Chat-Bubbles)
 *  - textMuted        → cs.onSurfaceVariant    (Sekundäre Texte)
 *  - bgMain           → cs.surfaceContainerLowest
 *  - surfaceContainerLow     → cs.surfaceContainerLow
 *  - bgPrompt         → cs.surfaceContainer
 *  - surfaceContainerHigh    → cs.surfaceContainerHigh
 *  - surfaceContainerHighest → cs.surfaceContainerHighest
 *  - bgSurface        → cs.surfaceBright
 *  - bgMain           → cs.surfaceDim
 *  - borderPrompt     → cs.outline
 *  - borderPrompt     → cs.outlineVariant
 *  - error, onError                                → cs.error, cs.onError
 */
data class ThemeColors(
    // ------ Stitch-Phase ------
    val bgMain: Color,
    val bgSurface: Color,
    val bgPrompt: Color,
    val borderPrompt: Color,
    val bgSidebar: Color,
    val bgAside: Color,
    val accent: Color,
    val accentBright: Color,
    val accentSoft: Color,
    val success: Color,
    val warning: Color,
    val textMain: Color,
    val textMuted: Color,
    val textSecondary: Color,
    val pillBg: Color,
    val pillBorder: Color,
    val pillBgHover: Color,
    val pillBorderHover: Color,
    val dropdownHoverBg: Color,
    val dropdownHoverFg: Color,
    val modelNoTools: Color,
    // ------ Reader-Pair ------
    val surfaceContainerLow: Color,
    val surfaceContainerHigh: Color,
    val surfaceContainerHighest: Color,
    val onAccent: Color,
    val error: Color,
    val onError: Color
) {

    /**
     * Mappt die Tokens auf einen vollständigen Material3-`ColorScheme`.
     *
     * Als Anker wird `darkColorScheme()` bzw. `lightColorScheme()` genutzt — so
     * sind alle Token gefüllt, und unsere Werte werden selektiv drüberkopiert.
     * `tertiary`/`onTertiary`, Container-Varianten, `surfaceTint` und die
     * Inverse-Farben bleiben auf den Defaults.
     */
    fun toColorScheme(isDark: Boolean): ColorScheme {
        // The anchor fills every role this method leaves unset, such as tertiary, the inverse
        // colors, surfaceTint and scrim, so isDark still decides those while every other role
        // comes from this instance.
        val anchor = if (isDark) darkColorScheme() else lightColorScheme()
        // Several roles share one token. accentBright feeds onPrimaryContainer, secondary and
        // onSecondaryContainer. bgMain feeds background, surfaceDim and surfaceContainerLowest.
        // borderPrompt feeds both outlines. Changing one of these tokens moves all of its roles.
        // Tokens such as bgSidebar, pillBg, success or modelNoTools never reach the scheme and
        // must be read from ThemeColors directly. In arguments like error = error, the right side
        // is this instance's property.
        return anchor.copy(
            // --- Accent: soft = primaryContainer, accent = primary ---
            primary = accent,
            onPrimary = onAccent,
            primaryContainer = accentSoft,
            onPrimaryContainer = accentBright,

            // --- Secondary nutzt das bright/onAccent-Pair ---
            secondary = accentBright,
            onSecondary = onAccent,
            secondaryContainer = accentSoft,
            onSecondaryContainer = accentBright,

            // --- Surfaces & Hintergründe ---
            background = bgMain,
            onBackground = textMain,
            surface = bgSurface,
            onSurface = textMain,
            surfaceVariant = bgPrompt,
            onSurfaceVariant = textMuted,

            // --- Outlines ---
            outline = borderPrompt,
            outlineVariant = borderPrompt,

            // --- Error ---
            error = error,
            onError = onError,

            // --- Surface-Container-Stufen ---
            surfaceBright = bgSurface,
            surfaceDim = bgMain,
            surfaceContainer = bgPrompt,
            surfaceContainerHigh = surfaceContainerHigh,
            surfaceContainerHighest = surfaceContainerHighest,
            surfaceContainerLow = surfaceContainerLow,
            surfaceContainerLowest = bgMain
        )
    }
}
