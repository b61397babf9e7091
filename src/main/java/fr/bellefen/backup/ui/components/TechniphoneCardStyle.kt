package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * The visual envelope of a Techniphone surface: colors, border, shape, padding and
 * elevation, held as value data so variants compare by value. Variants can be
 * derived with `copy`; [TechniphoneCardStyles] holds the predefined ones.
 */
data class TechniphoneCardStyle(
    val containerColor: Color,
    val contentColor: Color,
    val borderColor: Color,
    val shape: Shape,
    val contentPadding: Dp,
    val shadowElevation: Dp,
)
