package fr.bellefen.backup.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TechniphoneSpacing {
    val None: Dp = 0.dp
    /**
     * Base scale doubles or grows by half at each step, 4, 8, 12, 16, 24, 32, 48.
     */
    val Xxs: Dp = 4.dp
    val Xs: Dp = 8.dp
    val Sm: Dp = 12.dp
    val Md: Dp = 16.dp
    val Lg: Dp = 24.dp
    val Xl: Dp = 32.dp
    val Xxl: Dp = 48.dp

    /**
     * Screen and card padding use 18 dp, which is off the base scale.
     */
    val ScreenHorizontal: Dp = 18.dp
    val ScreenVertical: Dp = 18.dp
    val CardPadding: Dp = 18.dp
    val SectionGap: Dp = 20.dp
    val ControlGap: Dp = 12.dp
}
