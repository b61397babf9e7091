/*
 * Bundles a status label with its container, accent and content colours.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.Color

data class TechniphoneStatusStyle(
    val label: String,
    val containerColor: Color,
    val accentColor: Color,
    val contentColor: Color
)
