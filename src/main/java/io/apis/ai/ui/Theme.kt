/*
 * Turns the user's AppSettings into a color palette and makes it available to Compose. ApisTheme
 * calls themeColors, which picks a dark or light branch for the chosen theme. Both branches hand
 * their raw tones to buildThemeColors, which derives the remaining tokens: soft accent, pill
 * tints, surface containers, on-colors and status colors. ApisTheme then puts that palette in
 * LocalThemeColors, passes it to MaterialTheme through toColorScheme, and replaces LocalDensity
 * with one that carries the user's font scale. The top-level token getters read the palette from
 * the composition, so they can only be called from composables, and with no ApisTheme above them
 * they return the dark SUNSET fallback.
 */
package io.apis.ai.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import io.apis.ai.model.AppSettings
import io.apis.ai.model.ThemeId
import io.apis.ai.model.ThemeMode

/** Fallback used outside an [ApisTheme] composition. */
val LocalThemeColors: ProvidableCompositionLocal<ThemeColors> = staticCompositionLocalOf { defaultDarkThemeColors() }

/** The current palette. Use this to read theme colors in composables. */
@Composable
fun currentThemeColors(): ThemeColors = LocalThemeColors.current

/**
 * Wraps a screen in the app theme. The chosen [ThemeId] + [ThemeMode] resolve
 * to a [ThemeColors] that is provided via [LocalThemeColors] and mapped to a
 * Material3 [MaterialTheme] for the remaining M3 components.
 */
@Composable
fun ApisTheme(
    settings: AppSettings = AppSettings(),
    content: @Composable () -> Unit
) {
    // The palette is looked up again on every recomposition. The dark or light palettes are
    // rebuilt each time because nothing here caches them.
    val colors = themeColors(settings.themeId, settings.themeMode)
    // This flag only steers toColorScheme. buildThemeColors makes its own dark or light choice
    // from the luminance of bgMain, not from the mode.
    val isDark = settings.themeMode == ThemeMode.DARK

    val baseDensity = LocalDensity.current
    // Keyed on both the incoming density and fontScale, so a new Density is built only when one of
    // them changes. Pixel density is kept, and the font scale from the system is replaced by the
    // setting rather than multiplied by it. For example, with fontScale 1.2, 14.sp text is laid
    // out as 16.8.dp.
    val scaledDensity = remember(baseDensity, settings.fontScale) {
        Density(
            density = baseDensity.density,
            fontScale = settings.fontScale
        )
    }

    // The providers sit inside MaterialTheme's content, so they override anything MaterialTheme
    // supplies. Every composable in content sees the palette, the text color as default content
    // color, and the scaled density.
    MaterialTheme(
        colorScheme = colors.toColorScheme(isDark),
        shapes = ApisShapes,
        content = {
            CompositionLocalProvider(
                LocalThemeColors provides colors,
                LocalContentColor provides colors.textMain,
                LocalDensity provides scaledDensity,
                content = { content() }
            )
        }
    )
}

/** The bundled logo resource for a theme. */
fun logoResourceFor(themeId: ThemeId): String {
    // Built from the enum constant name, so ThemeId.SEAFOAM gives "logo-seafoam.svg". Renaming a
    // constant changes the file name expected, and nothing here checks that the resource exists.
    val name = themeId.name.lowercase()
    return "logo-$name.svg"
}

// ---------------------------------------------------------------------------
// Palette registry
// ---------------------------------------------------------------------------

fun themeColors(themeId: ThemeId, mode: ThemeMode): ThemeColors =
    when (mode) {
        // This is a when expression with no else branch, so the compiler requires a branch for
        // every ThemeMode value.
        ThemeMode.DARK -> darkThemeColors(themeId)
        ThemeMode.LIGHT -> lightThemeColors(themeId)
    }

// ---------------------------------------------------------------------------
// Dark palettes
// ---------------------------------------------------------------------------

/**
 * All dark palettes share one neutral surface set. [accent] / [accentBright]
 * are the only per-theme values.
 */
private fun darkNeutralTheme(
    accent: Color,
    accentBright: Color,
): ThemeColors =
    buildThemeColors(
        bgMain = DarkBgMain,
        bgSurface = DarkBgSurface,
        bgPrompt = DarkBgPrompt,
        borderPrompt = DarkBorderPrompt,
        accent = accent,
        accentBright = accentBright,
        textMain = DarkTextMain,
        textMuted = DarkTextMuted,
        bgSidebar = DarkBgSidebar,
        bgAside = DarkBgAside,
    )

/** Per-theme dark accents. */
private fun darkThemeColors(themeId: ThemeId): ThemeColors =
    when (themeId) {
        // Every dark theme gets the same surfaces and text from darkNeutralTheme. The first color
        // becomes accent and the second becomes accentBright, which also serves as
        // dropdownHoverFg.
        ThemeId.SEAFOAM -> darkNeutralTheme(Color(0xFF2DD4BF), Color(0xFF5EEAD4))
        ThemeId.OCEAN -> darkNeutralTheme(Color(0xFF38BDF8), Color(0xFF7DD3FC))
        ThemeId.SUNSET -> darkNeutralTheme(Color(0xFFFB923C), Color(0xFFFDBA74))
        ThemeId.FOREST -> darkNeutralTheme(Color(0xFF4ADE80), Color(0xFF86EFAC))
        ThemeId.BERRY -> darkNeutralTheme(Color(0xFFE879F9), Color(0xFFF0ABFC))
        ThemeId.MONOCHROME -> darkNeutralTheme(Color(0xFFA3A3A3), Color(0xFFD4D4D4))
        ThemeId.LAVENDER -> darkNeutralTheme(Color(0xFFA78BFA), Color(0xFFC4B5FD))
        ThemeId.MIDNIGHT -> darkNeutralTheme(Color(0xFF818CF8), Color(0xFFA5B4FC))
        ThemeId.SAKURA -> darkNeutralTheme(Color(0xFFFB7185), Color(0xFFFDA4AF))
        ThemeId.GOLD -> darkNeutralTheme(Color(0xFFFACC15), Color(0xFFFDE047))
    }

// ---------------------------------------------------------------------------
// Light palettes
// ---------------------------------------------------------------------------

/**
 * Light-mode palettes. All share a white surface; the other tones vary per
 * theme.
 */
private fun lightThemeColors(themeId: ThemeId): ThemeColors =
    when (themeId) {
        // Light palettes pass eight tones and leave bgSidebar and bgAside at their defaults,
        // bgSurface and bgMain. Because they pass no textSecondary, it is blended from textMuted
        // and textMain.
        ThemeId.SEAFOAM -> buildThemeColors(
            bgMain = Color(0xFFF0F4F4), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFE8EDEF), borderPrompt = Color(0xFFD1D9DE),
            accent = Color(0xFF0D9488), accentBright = Color(0xFF14B8A6),
            textMain = Color(0xFF0F172A), textMuted = Color(0xFF64748B),
        )
        ThemeId.FOREST -> buildThemeColors(
            bgMain = Color(0xFFF0FDF4), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFDCFCE7), borderPrompt = Color(0xFFBBF7D0),
            accent = Color(0xFF16A34A), accentBright = Color(0xFF22C55E),
            textMain = Color(0xFF052E16), textMuted = Color(0xFF166534),
        )
        ThemeId.MIDNIGHT -> buildThemeColors(
            bgMain = Color(0xFFEEF2FF), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFE0E7FF), borderPrompt = Color(0xFFC7D2FE),
            accent = Color(0xFF4F46E5), accentBright = Color(0xFF6366F1),
            textMain = Color(0xFF1E1B4B), textMuted = Color(0xFF4338CA),
        )
        ThemeId.OCEAN -> buildThemeColors(
            bgMain = Color(0xFFF0F7FF), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFE0F2FE), borderPrompt = Color(0xFFBDD9F0),
            accent = Color(0xFF0284C7), accentBright = Color(0xFF0EA5E9),
            textMain = Color(0xFF0F172A), textMuted = Color(0xFF64748B),
        )
        ThemeId.SUNSET -> buildThemeColors(
            bgMain = Color(0xFFFFF7ED), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFFFEDD5), borderPrompt = Color(0xFFFED7AA),
            accent = Color(0xFFEA580C), accentBright = Color(0xFFF97316),
            textMain = Color(0xFF431407), textMuted = Color(0xFF9A3412),
        )
        ThemeId.GOLD -> buildThemeColors(
            bgMain = Color(0xFFFEFCE8), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFFEF9C3), borderPrompt = Color(0xFFFEF08A),
            accent = Color(0xFFCA8A04), accentBright = Color(0xFFEAB308),
            textMain = Color(0xFF422006), textMuted = Color(0xFFA16207),
        )
        ThemeId.SAKURA -> buildThemeColors(
            bgMain = Color(0xFFFFF1F2), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFFFE4E6), borderPrompt = Color(0xFFFECDD3),
            accent = Color(0xFFE11D48), accentBright = Color(0xFFF43F5E),
            textMain = Color(0xFF881337), textMuted = Color(0xFFBE123C),
        )
        ThemeId.MONOCHROME -> buildThemeColors(
            bgMain = Color(0xFFFAFAFA), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFF5F5F5), borderPrompt = Color(0xFFE5E5E5),
            accent = Color(0xFF525252), accentBright = Color(0xFF404040),
            textMain = Color(0xFF171717), textMuted = Color(0xFF737373),
        )
        ThemeId.BERRY -> buildThemeColors(
            bgMain = Color(0xFFFAF5FF), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFF3E8FF), borderPrompt = Color(0xFFE9D5FF),
            accent = Color(0xFF9333EA), accentBright = Color(0xFFA855F7),
            textMain = Color(0xFF3B0764), textMuted = Color(0xFF7E22CE),
        )
        ThemeId.LAVENDER -> buildThemeColors(
            bgMain = Color(0xFFF5F3FF), bgSurface = Color(0xFFFFFFFF),
            bgPrompt = Color(0xFFEDE9FE), borderPrompt = Color(0xFFDDD6FE),
            accent = Color(0xFF7C3AED), accentBright = Color(0xFF8B5CF6),
            textMain = Color(0xFF2E1065), textMuted = Color(0xFF6D28D9),
        )
    }

/**
 * Only the eight base tones are required. The other tokens are derived here, so adding a token to
 * ThemeColors means deriving or defaulting it once in this function rather than in each palette.
 */
private fun buildThemeColors(
    bgMain: Color,
    bgSurface: Color,
    bgPrompt: Color,
    borderPrompt: Color,
    accent: Color,
    accentBright: Color,
    textMain: Color,
    textMuted: Color,
    textSecondary: Color? = null,
    // Secondary surfaces: dark themes pass their own, light themes use these defaults.
    bgSidebar: Color = bgSurface,
    bgAside: Color = bgMain,
    // Color for models without tool support.
    modelNoTools: Color = Color(0xFFFBBF24),
): ThemeColors {
    // Linear per-channel mix of two colors; ratio 0 gives a, 1 gives b.
    fun blend(a: Color, b: Color, ratio: Float): Color =
        Color(
            red = a.red * (1f - ratio) + b.red * ratio,
            green = a.green * (1f - ratio) + b.green * ratio,
            blue = a.blue * (1f - ratio) + b.blue * ratio,
            alpha = a.alpha * (1f - ratio) + b.alpha * ratio,
        )

    // Compose's relative luminance lies between 0 and 1. A bgMain at 0.5 or above is treated as
    // light. This is what picks the pill base, error, success, warning and the textSecondary blend
    // ratio, whatever mode was requested.
    val luminance = bgMain.luminance()
    val isDark = luminance < 0.5f
    // copy replaces the accent's alpha rather than scaling it, so accentSoft is 12% opaque even
    // when the accent passed in is itself translucent.
    val accentSoft = accent.copy(alpha = 0.12f)
    // Pills are a faint white wash on dark backgrounds and a faint black wash on light ones. The
    // alpha is applied further down: 4% for the fill and 8% for the border.
    val pillBase = if (isDark) Color.White else Color.Black
    val error = if (isDark) Color(0xFFFF8A8A) else Color(0xFFDC2626)
    // An explicit textSecondary wins. Otherwise the color sits between muted and main text. With
    // ratio 0.32, a channel of 0.6 in textMuted and 1.0 in textMain gives 0.6·0.68 + 1.0·0.32 =
    // 0.728. Light palettes use 0.25, which keeps the result closer to textMuted.
    val textSecondaryColor = textSecondary ?: blend(textMuted, textMain, if (isDark) 0.32f else 0.25f)
    // The surface containers step from the page toward the prompt: low is 30% of the way from
    // bgMain to bgSurface, while high and highest are 50% and 80% of the way from bgSurface to
    // bgPrompt. onAccent and onError are black when the color behind them has a luminance above
    // 0.5, and white otherwise.
    return ThemeColors(
        bgMain = bgMain,
        bgSurface = bgSurface,
        bgPrompt = bgPrompt,
        borderPrompt = borderPrompt,
        bgSidebar = bgSidebar,
        bgAside = bgAside,
        accent = accent,
        accentBright = accentBright,
        accentSoft = accentSoft,
        success = if (isDark) Color(0xFF34D399) else Color(0xFF059669),
        warning = if (isDark) Color(0xFFFBBF24) else Color(0xFFB45309),
        textMain = textMain,
        textMuted = textMuted,
        textSecondary = textSecondaryColor,
        pillBg = pillBase.copy(alpha = 0.04f),
        pillBorder = pillBase.copy(alpha = 0.08f),
        pillBgHover = accent.copy(alpha = 0.10f),
        pillBorderHover = accent.copy(alpha = 0.30f),
        dropdownHoverBg = accent.copy(alpha = 0.15f),
        dropdownHoverFg = accentBright,
        modelNoTools = modelNoTools,
        surfaceContainerLow = blend(bgMain, bgSurface, 0.3f),
        surfaceContainerHigh = blend(bgSurface, bgPrompt, 0.5f),
        surfaceContainerHighest = blend(bgSurface, bgPrompt, 0.8f),
        onAccent = if (accent.luminance() > 0.5f) Color.Black else Color.White,
        error = error,
        onError = if (error.luminance() > 0.5f) Color.Black else Color.White,
    )
}

/** Fallback palette: dark SUNSET. */
private fun defaultDarkThemeColors(): ThemeColors = darkThemeColors(ThemeId.SUNSET)

// ---------------------------------------------------------------------------
// Token accessors - delegate to the current palette.
// ---------------------------------------------------------------------------

val bgMain: Color
    /**
     * Each getter reads LocalThemeColors at the call site, so its value follows whichever
     * ApisTheme encloses the caller. Because the local is static, a palette change recomposes
     * everything under the provider.
     */
    @Composable get() = currentThemeColors().bgMain

val bgSurface: Color
    @Composable get() = currentThemeColors().bgSurface

val bgPrompt: Color
    @Composable get() = currentThemeColors().bgPrompt

val bgSidebar: Color
    @Composable get() = currentThemeColors().bgSidebar

val bgAside: Color
    @Composable get() = currentThemeColors().bgAside

val borderPrompt: Color
    @Composable get() = currentThemeColors().borderPrompt

/** The current theme's accent. */
val seafoam: Color
    /**
     * Despite the name, this returns the current theme's accent for every ThemeId, not only
     * SEAFOAM. The same holds for seafoamBright and seafoamSoft.
     */
    @Composable get() = currentThemeColors().accent

val seafoamBright: Color
    @Composable get() = currentThemeColors().accentBright

val seafoamSoft: Color
    @Composable get() = currentThemeColors().accentSoft

val textMain: Color
    @Composable get() = currentThemeColors().textMain

val textSecondary: Color
    @Composable get() = currentThemeColors().textSecondary

val textMuted: Color
    @Composable get() = currentThemeColors().textMuted

val pillBg: Color
    @Composable get() = currentThemeColors().pillBg

val pillBorder: Color
    @Composable get() = currentThemeColors().pillBorder

val pillBgHover: Color
    @Composable get() = currentThemeColors().pillBgHover

val pillBorderHover: Color
    @Composable get() = currentThemeColors().pillBorderHover

val dropdownHoverBg: Color
    @Composable get() = currentThemeColors().dropdownHoverBg

val dropdownHoverFg: Color
    @Composable get() = currentThemeColors().dropdownHoverFg

/**
 * For light palettes this is always the default from buildThemeColors. No palette here passes its
 * own modelNoTools.
 */
val modelNoTools: Color
    @Composable get() = currentThemeColors().modelNoTools

val statusSuccess: Color
    /**
     * The getter names differ from the ThemeColors fields: statusSuccess reads success and
     * statusWarning reads warning. The values come from buildThemeColors' luminance test, not from
     * the palette definitions.
     */
    @Composable get() = currentThemeColors().success

val statusWarning: Color
    @Composable get() = currentThemeColors().warning

/** Shared shape ramp. */
val ApisShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(ApisRadius.controlSmall),
    small = RoundedCornerShape(ApisRadius.control),
    medium = RoundedCornerShape(ApisRadius.nested),
    large = RoundedCornerShape(ApisRadius.card),
    extraLarge = RoundedCornerShape(ApisRadius.modal),
)

// ---------------------------------------------------------------------------
// Dark-theme raw colors shared by the dark palettes.
// ---------------------------------------------------------------------------

// Dark theme - core surfaces
private val DarkBgSidebar = Color(0xFF0C0C0F)
/**
 * The dark surfaces get lighter in a fixed order: sidebar, aside, main, surface, prompt, border.
 * The surface-container blends in buildThemeColors rely on surface and prompt being ordered this
 * way.
 */
private val DarkBgMain = Color(0xFF17171B)
private val DarkBgAside = Color(0xFF121216)
private val DarkBgSurface = Color(0xFF232329)
private val DarkBgPrompt = Color(0xFF2E2E36)
private val DarkBorderPrompt = Color(0xFF46464F)

// Dark theme - text
private val DarkTextMain = Color(0xFFF4F4F7)
/**
 * Used as textMuted in every dark palette. With DarkTextMain it feeds the 0.32 blend that gives
 * the dark textSecondary.
 */
private val DarkTextMuted = Color(0xFFABABB5)
