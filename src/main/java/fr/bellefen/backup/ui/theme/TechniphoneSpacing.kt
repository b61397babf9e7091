/*
 * Holds fixed dp spacing: a general scale from 0 to 48 dp plus named layout values.
 */
package fr.bellefen.backup.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TechniphoneSpacing {
    val none: Dp = 0.dp
    val xxs: Dp = 4.dp
    val xs: Dp = 8.dp
    val sm: Dp = 12.dp
    val md: Dp = 16.dp
    val lg: Dp = 24.dp
    val xl: Dp = 32.dp
    val xxl: Dp = 48.dp

    /**
     * These 18 and 20 dp values fall between the general scale's 16 and 24 dp steps.
     */
    val screenHorizontal: Dp = 18.dp
    val screenVertical: Dp = 18.dp
    val cardPadding: Dp = 18.dp
    val sectionGap: Dp = 20.dp
    val controlGap: Dp = 12.dp
}
