/*
 * Predefined badge styles, each pairing a container colour with a content colour from the theme.
 * Every entry uses the same pill shape, so the entries differ only in their colours.
 */
package fr.bellefen.backup.ui.components

import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens

object TechniphoneBadgeStyles {
    val Info = TechniphoneBadgeStyle(
        containerColor = TechniphoneColors.backgroundAccent,
        contentColor = TechniphoneColors.primaryBlue,
        shape = TechniphoneShapeTokens.pill,
    )
    val Success = TechniphoneBadgeStyle(
        containerColor = TechniphoneColors.successSoft,
        contentColor = TechniphoneColors.success,
        shape = TechniphoneShapeTokens.pill,
    )
    val Video = TechniphoneBadgeStyle(
        containerColor = TechniphoneColors.videoSoft,
        contentColor = TechniphoneColors.video,
        shape = TechniphoneShapeTokens.pill,
    )
    val Document = TechniphoneBadgeStyle(
        containerColor = TechniphoneColors.documentSoft,
        contentColor = TechniphoneColors.document,
        shape = TechniphoneShapeTokens.pill,
    )
    /**
     * Neutral pairs the surface tint with the secondary text colour. The other entries instead use
     * a soft or accent background with a stronger colour of their own kind.
     */
    val Neutral = TechniphoneBadgeStyle(
        containerColor = TechniphoneColors.surfaceTint,
        contentColor = TechniphoneColors.textSecondary,
        shape = TechniphoneShapeTokens.pill,
    )
}
