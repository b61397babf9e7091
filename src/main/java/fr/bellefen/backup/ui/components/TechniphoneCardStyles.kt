package fr.bellefen.backup.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * The ready-made surface envelopes of the Techniphone vocabulary: [Standard] as the
 * base, [Flat] without shadow, [Highlight] for prominent blocks and [Success] for
 * confirmations.
 */
object TechniphoneCardStyles {

    /** The base envelope: bordered, with a light shadow. */
    val Standard = TechniphoneCardStyle(
        containerColor = TechniphoneColors.surface,
        contentColor = TechniphoneColors.textPrimary,
        borderColor = TechniphoneColors.border,
        shape = TechniphoneShapeTokens.card,
        contentPadding = TechniphoneSpacing.cardPadding,
        shadowElevation = 3.dp,
    )

    /** A flat alternative to [Standard]: tinted surface, no shadow, keeps the border. */
    val Flat = Standard.copy(
        containerColor = TechniphoneColors.surfaceTint,
        shadowElevation = 0.dp,
    )

    /** An accent-colored envelope without border, using the hero shape. */
    val Highlight = Standard.copy(
        containerColor = TechniphoneColors.backgroundAccent,
        borderColor = Color.Transparent,
        shape = TechniphoneShapeTokens.hero,
        shadowElevation = 1.dp,
    )

    /** For confirmations and success states. */
    val Success = Standard.copy(
        containerColor = TechniphoneColors.successSoft,
        borderColor = TechniphoneColors.success.copy(alpha = 0.24f),
        shadowElevation = 1.dp,
    )
}
