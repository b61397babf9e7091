/*
 * Bundles the colours, shape, minimum height and elevation of one button variant, giving enabled
 * and disabled colours separately.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

data class TechniphoneButtonStyle(
    val containerColor: Color,
    val contentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
    val shape: Shape,
    val minHeight: Dp,
    val elevation: Dp,
)
