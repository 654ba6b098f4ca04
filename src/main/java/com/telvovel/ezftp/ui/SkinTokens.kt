/*
 * Holds one skin's look as a single immutable bundle: named colors for window chrome, title bar,
 * selection, buttons, warnings and accent, plus a path font, corner radius, two style flags and a
 * Material3 color scheme.
 */
package com.telvovel.ezftp.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

/**
 * As a data class, skins with equal fields compare equal, and copy can derive a variant; the
 * separate colors and material are independent fields, so copy can change one without the other.
 */
data class SkinTokens(
    val id: SkinId,

    // ── Chrome & paper ──────────────────────────────────────────────
    val chrome: Color,
    val panel: Color,
    val list: Color,
    val header: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,

    // ── Title bar ───────────────────────────────────────────────────
    val titleBar: Color,
    val titleText: Color,
    val titleChip: Color,

    // ── Interaction ─────────────────────────────────────────────────
    val selection: Color,
    val onSelection: Color,
    val button: Color,
    val buttonText: Color,

    // ── State & accent ──────────────────────────────────────────────
    val warning: Color,
    val warningContainer: Color,
    val accent: Color,
    val onAccent: Color,

    // ── Type & shape ────────────────────────────────────────────────
    val pathFont: FontFamily,
    val corner: Dp,
    val bevel: Boolean,
    val outlinedIcons: Boolean,

    /** Material3 color scheme for this skin. */
    val material: ColorScheme,
)
