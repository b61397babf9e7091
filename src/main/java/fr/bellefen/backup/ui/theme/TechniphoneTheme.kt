/*
 * Wraps content in MaterialTheme with the app's light color scheme, shapes and typography, and
 * applies the light scheme in every case.
 */
package fr.bellefen.backup.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TechniphoneTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = TechniphoneLightColorScheme,
        shapes = TechniphoneShapes,
        typography = TechniphoneTypography,
        content = content
    )
}
