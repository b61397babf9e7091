/*
 * Defines two fixed illustration palettes built from theme colors, so an illustration can pick its
 * style by name.
 */
package fr.bellefen.backup.ui.illustrations

import fr.bellefen.backup.ui.theme.TechniphoneColors

internal object TechniphoneIllustrationStyles {
    val Backup = TechniphoneIllustrationStyle(
        primary = TechniphoneColors.primaryBlue,
        secondary = TechniphoneColors.cyan,
        highlight = TechniphoneColors.turquoise,
        background = TechniphoneColors.backgroundAccent
    )

    /**
     * Success reuses turquoise and cyan from Backup, but with their roles swapped.
     */
    val Success = TechniphoneIllustrationStyle(
        primary = TechniphoneColors.success,
        secondary = TechniphoneColors.turquoise,
        highlight = TechniphoneColors.cyan,
        background = TechniphoneColors.successSoft
    )
}
