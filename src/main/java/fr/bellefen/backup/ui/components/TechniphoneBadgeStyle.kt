/*
 * Groups a badge's container colour, content colour and shape into one value.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

data class TechniphoneBadgeStyle(
    val containerColor: Color,
    val contentColor: Color,
    val shape: Shape,
)
