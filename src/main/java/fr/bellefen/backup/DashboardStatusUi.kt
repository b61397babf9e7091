/*
 * Holds the title, message and Compose colors used to show one dashboard status.
 */
package fr.bellefen.backup

import androidx.compose.ui.graphics.Color

data class DashboardStatusUi(
    val title: String,
    val message: String,
    val backgroundColor: Color,
    val accentColor: Color
)
