/*
 * Maps each SkinId to a full set of SkinTokens, exposes the active set to Compose through
 * LocalSkin, and adds WCAG contrast and alpha-compositing helpers. Each skin carries its own
 * chrome colors, font family, corner size and two flags. It also carries a Material color scheme
 * whose primary roles use the shared RobinEgg accent while the other roles follow that skin. UI
 * code reads tokens from LocalSkin once a provider supplies skinTokens for the chosen id; without
 * a provider, Classic applies.
 */
package com.telvovel.ezftp.ui

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

// Accent shared by every skin's color scheme.
val RobinEgg = Color(0xFFA6E1E8)
/**
 * Serves as onPrimary and onPrimaryContainer in all three schemes, so changing either accent color
 * needs a fresh contrastRatio check of this pair.
 */
val OnRobinEgg = Color(0xFF0B2A33) // Text laid on RobinEgg.

/**
 * As a static local, a change to the provided tokens recomposes everything under the provider
 * rather than only the readers; the default lambda runs only when no provider exists.
 */
val LocalSkin: ProvidableCompositionLocal<SkinTokens> = staticCompositionLocalOf { skinTokens(SkinId.Classic) }

/**
 * The when covers every SkinId, so a new entry fails to compile until it gets a branch here.
 * Tokens are passed by position, so each branch must follow the SkinTokens constructor order, and
 * two swapped colors would still compile. A new SkinTokens is built on each call.
 */
fun skinTokens(id: SkinId): SkinTokens = when (id) {
    // Classic: grey chrome, monospace, square corners.
    SkinId.Classic -> SkinTokens(
        id,
        Color(0xFFD4D0C8),
        Color(0xFFD4D0C8),
        Color(0xFFFFFFFF),
        Color(0xFFE7E3DB),
        Color(0xFF1A1A1A),
        Color(0xFF3F3F3F),
        Color(0xFF4E4E4E),
        Color(0xFF000080),
        Color(0xFFFFFFFF),
        Color(0xFFFFE08A),
        Color(0xFF000080),
        Color(0xFFFFFFFF),
        Color(0xFFE6E2DA),
        Color(0xFF1A1A1A),
        Color(0xFF5C3200),
        Color(0xFFFFF4D6),
        Color(0xFF000080),
        Color(0xFFFFFFFF),
        FontFamily.Monospace,
        0.dp,
        true,
        false,
        lightColorScheme(
            primary = RobinEgg,
            onPrimary = OnRobinEgg,
            primaryContainer = RobinEgg,
            onPrimaryContainer = OnRobinEgg,
            inversePrimary = RobinEgg,
            secondary = Color(0xFF1A1A1A),
            onSecondary = Color(0xFFFFFFFF),
            background = Color(0xFFD4D0C8),
            onBackground = Color(0xFF1A1A1A),
            surface = Color(0xFFF7F5F1),
            onSurface = Color(0xFF1A1A1A),
            surfaceVariant = Color(0xFFE7E3DB),
            onSurfaceVariant = Color(0xFF1A1A1A),
            error = Color(0xFF8E2F39),
            onError = Color(0xFFFFFFFF),
            outline = Color(0xFF4E4E4E),
        ),
    )

    // Modern Dark: dark slate, monospace, 6dp corners.
    SkinId.ModernDark -> SkinTokens(
        id,
        Color(0xFF0B1220),
        Color(0xFF152033),
        Color(0xFF10192A),
        Color(0xFF1C2C42),
        Color(0xFFE8EEF7),
        Color(0xFFC5D0E0),
        Color(0xFF8EA2BA),
        Color(0xFF0E3B30),
        Color(0xFFF3FFF9),
        Color(0xFF3DDC97),
        Color(0xFF0F6B4C),
        Color(0xFFF4FFFB),
        Color(0xFF1A2940),
        Color(0xFFE8EEF7),
        Color(0xFFF6D48A),
        Color(0xFF3A2E12),
        Color(0xFF3DDC97),
        Color(0xFF06281A),
        FontFamily.Monospace,
        6.dp,
        false,
        true,
        darkColorScheme(
            primary = RobinEgg,
            onPrimary = OnRobinEgg,
            primaryContainer = RobinEgg,
            onPrimaryContainer = OnRobinEgg,
            inversePrimary = RobinEgg,
            secondary = Color(0xFF8EA2BA),
            onSecondary = Color(0xFF0B1220),
            background = Color(0xFF0B1220),
            onBackground = Color(0xFFE8EEF7),
            surface = Color(0xFF152033),
            onSurface = Color(0xFFE8EEF7),
            surfaceVariant = Color(0xFF1C2C42),
            onSurfaceVariant = Color(0xFFC5D0E0),
            error = Color(0xFFFFB4AB),
            onError = Color(0xFF690005),
            outline = Color(0xFF8EA2BA),
        ),
    )

    // Clean Light: white field, blue accent, sans-serif, 8dp corners.
    SkinId.CleanLight -> SkinTokens(
        id,
        Color(0xFFF4F6F8),
        Color(0xFFFFFFFF),
        Color(0xFFFFFFFF),
        Color(0xFFF0F3F8),
        Color(0xFF1A1C1E),
        Color(0xFF44474E),
        Color(0xFF6F737B),
        Color(0xFF0B57D0),
        Color(0xFFFFFFFF),
        Color(0xFFD3E3FD),
        Color(0xFFD3E3FD),
        Color(0xFF041E49),
        Color(0xFFFFFFFF),
        Color(0xFF041E49),
        Color(0xFF6B3E00),
        Color(0xFFFFF4D6),
        Color(0xFF0B57D0),
        Color(0xFFFFFFFF),
        FontFamily.SansSerif,
        8.dp,
        false,
        false,
        lightColorScheme(
            primary = RobinEgg,
            onPrimary = OnRobinEgg,
            primaryContainer = RobinEgg,
            onPrimaryContainer = OnRobinEgg,
            inversePrimary = RobinEgg,
            secondary = Color(0xFF041E49),
            onSecondary = Color(0xFFFFFFFF),
            background = Color(0xFFF4F6F8),
            onBackground = Color(0xFF1A1C1E),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF1A1C1E),
            surfaceVariant = Color(0xFFF0F3F8),
            onSurfaceVariant = Color(0xFF44474E),
            error = Color(0xFFBA1A1A),
            onError = Color(0xFFFFFFFF),
            outline = Color(0xFF6F737B),
        ),
    )
}

// WCAG relative luminance + contrast ratio over opaque colors.
fun contrastRatio(foreground: Color, background: Color): Double {
    // Argument order does not matter because max and min pick the lighter and darker luminance, so
    // the ratio is at least 1; black on white gives (1 + 0.05) / (0 + 0.05) = 21.
    val l1 = relativeLuminance(foreground)
    val l2 = relativeLuminance(background)
    // The 0.05 offset keeps the divisor above zero when one color is pure black.
    return (maxOf(l1, l2) + 0.05) / (minOf(l1, l2) + 0.05)
}

/**
 * Reads only red, green and blue and ignores alpha, so a translucent color should first be
 * flattened with compositeOver onto what lies beneath it.
 */
private fun relativeLuminance(color: Color): Double {
    // Undoes the sRGB curve for one 0..1 component: small values scale linearly, the rest follow
    // the 2.4 power, so 0.5 becomes about 0.214.
    fun channel(c: Float): Double = if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    // The weights sum to 1, so white maps to 1.0 and black to 0; pure green (0.7152) reads far
    // brighter than pure blue (0.0722).
    return 0.2126 * channel(color.red) + 0.7152 * channel(color.green) + 0.0722 * channel(color.blue)
}

// Composite a (possibly translucent) foreground over a backdrop; the result is opaque.
fun Color.compositeOver(background: Color): Color = Color(
    red = red * alpha + background.red * (1f - alpha),
    green = green * alpha + background.green * (1f - alpha),
    blue = blue * alpha + background.blue * (1f - alpha),
    alpha = 1f,
)
