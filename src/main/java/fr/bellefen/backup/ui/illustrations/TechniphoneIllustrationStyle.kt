/*
 * Bundles the four colors that one illustration palette is drawn with.
 */
package fr.bellefen.backup.ui.illustrations

import androidx.compose.ui.graphics.Color

internal data class TechniphoneIllustrationStyle(
    val primary: Color,
    val secondary: Color,
    val highlight: Color,
    val background: Color
)
