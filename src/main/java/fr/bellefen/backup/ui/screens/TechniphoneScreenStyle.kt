/*
 * Groups the screen background colour and spacing values into one data class, with
 * DefaultTechniphoneScreenStyle as the instance the scaffold reads.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * Tokens de style d'écran réutilisables.
 */
data class TechniphoneScreenStyle(
    val backgroundColor: Color,
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val sectionSpacing: Dp
)

/**
 * backgroundColor becomes the Scaffold container colour. ScreenContent's gradient ends in a 55%
 * alpha stop, so this colour shows through near the bottom.
 */
val DefaultTechniphoneScreenStyle = TechniphoneScreenStyle(
    backgroundColor = TechniphoneColors.background,
    horizontalPadding = TechniphoneSpacing.screenHorizontal,
    verticalPadding = TechniphoneSpacing.screenVertical,
    sectionSpacing = TechniphoneSpacing.sectionGap
)
