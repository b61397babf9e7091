/*
 * Defines four fixed button variants built from shared theme colours and one control shape,
 * differing in colours, minimum height and elevation.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens

object TechniphoneButtonStyles {
    /**
     * Highest-emphasis variant: filled primary colour, 56 dp tall, with the largest elevation, 2
     * dp.
     */
    val Primary = TechniphoneButtonStyle(
        containerColor = TechniphoneColors.primaryBlue,
        contentColor = TechniphoneColors.onAccent,
        disabledContainerColor = TechniphoneColors.border,
        disabledContentColor = TechniphoneColors.textMuted,
        shape = TechniphoneShapeTokens.control,
        minHeight = 56.dp,
        elevation = 2.dp,
    )

    /**
     * Matches Primary's 56 dp height but sits lower, at 1 dp.
     */
    val Accent = TechniphoneButtonStyle(
        containerColor = TechniphoneColors.cyan,
        contentColor = TechniphoneColors.deepBlue,
        disabledContainerColor = TechniphoneColors.border,
        disabledContentColor = TechniphoneColors.textMuted,
        shape = TechniphoneShapeTokens.control,
        minHeight = 56.dp,
        elevation = 1.dp,
    )

    /**
     * Flat and 4 dp shorter than Primary; when disabled, its container turns surfaceTint rather
     * than border.
     */
    val Secondary = TechniphoneButtonStyle(
        containerColor = TechniphoneColors.backgroundAccent,
        contentColor = TechniphoneColors.primaryBlue,
        disabledContainerColor = TechniphoneColors.surfaceTint,
        disabledContentColor = TechniphoneColors.textMuted,
        shape = TechniphoneShapeTokens.control,
        minHeight = 52.dp,
        elevation = 0.dp,
    )

    /**
     * Transparent in both states, so only the text colour marks disabled; at 48 dp it is the
     * shortest variant.
     */
    val Quiet = TechniphoneButtonStyle(
        containerColor = Color.Transparent,
        contentColor = TechniphoneColors.textSecondary,
        disabledContainerColor = Color.Transparent,
        disabledContentColor = TechniphoneColors.textMuted,
        shape = TechniphoneShapeTokens.control,
        minHeight = 48.dp,
        elevation = 0.dp,
    )
}
