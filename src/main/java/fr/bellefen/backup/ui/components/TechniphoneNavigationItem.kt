/*
 * Pairs a text label with a vector icon for one navigation entry.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class TechniphoneNavigationItem(
    val label: String,
    val icon: ImageVector
)
