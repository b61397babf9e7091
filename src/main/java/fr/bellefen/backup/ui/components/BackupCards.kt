/*
 * Stateless Compose cards for the backup screens: a hero status card, data-category toggles, a
 * destination picker card, an automatic-backup switch, a result summary, an error card and an info
 * banner. Every value shown and every toggle state comes from the caller, and user actions leave
 * only through the callback parameters, so the caller must feed the new value back for a switch to
 * move. Most cards share the private TechniphoneCardSurface for their standard look and
 * CategoryIcon for the 50 dp icon tile; BackupBadge and ResultMetric draw small pieces reused
 * inside cards.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * Hero card for the current backup state. techniphoneStatusStyle(kind) supplies the title label
 * and the container, content and accent colors. The caller's description and optional detail
 * appear under the label. A non-null progress swaps the icon tile for a progress ring.
 */
@Composable
fun BackupStatusCard(
    kind: TechniphoneStatusKind,
    description: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    detail: String? = null,
) {
    val style = techniphoneStatusStyle(kind)
    // An up-to-date status is drawn on the hero gradient with white content.
    val isProtected = kind == TechniphoneStatusKind.UP_TO_DATE
    // Passed to the Surface as contentColor, so the label Text, which sets no color, inherits
    // white on the gradient or the style color otherwise.
    val contentColor = if (isProtected) Color.White else style.contentColor
    val brush = if (isProtected) {
        Brush.linearGradient(listOf(TechniphoneColors.heroBlue, TechniphoneColors.heroCyan))
    } else {
        // A two-stop gradient of one color paints a flat fill, which lets both branches hand a
        // Brush to the same background modifier below.
        Brush.linearGradient(listOf(style.containerColor, style.containerColor))
    }

    // The Surface is transparent and the Row paints the brush itself. The Surface clips its
    // content to the hero shape, so the gradient follows the rounded corners.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = TechniphoneShapeTokens.hero,
        color = Color.Transparent,
        contentColor = contentColor,
        shadowElevation = 7.dp,
    ) {
        Row(
            modifier = Modifier
                .background(brush)
                .padding(TechniphoneSpacing.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring is chosen only by progress being non-null, whatever the kind. The kind
            // still decides the label and colors, so a caller can show a ring under a non-progress
            // status.
            if (progress != null) {
                BackupProgressRing(
                    progress = progress,
                    size = 82.dp,
                    strokeWidth = 8.dp,
                )
            } else {
                // Icon by kind: IN_PROGRESS gives the backup icon, ERROR and
                // DESTINATION_UNAVAILABLE give the error icon, and every other kind falls back to
                // success. The semi-opaque white tile stays readable on both the gradient and the
                // flat container.
                CategoryIcon(
                    icon = when (kind) {
                        TechniphoneStatusKind.IN_PROGRESS -> TechniphoneIcons.backup
                        TechniphoneStatusKind.ERROR,
                        TechniphoneStatusKind.DESTINATION_UNAVAILABLE -> TechniphoneIcons.error
                        else -> TechniphoneIcons.success
                    },
                    tint = style.accentColor,
                    background = Color.White.copy(alpha = 0.72f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = style.label,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isProtected) Color.White.copy(alpha = 0.88f) else TechniphoneColors.textSecondary,
                )
                // Only a null detail hides the line; an empty string still adds an empty Text and
                // its 4 dp spacing.
                detail?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isProtected) Color.White.copy(alpha = 0.78f) else style.accentColor,
                    )
                }
            }
        }
    }
}

/**
 * Toggle card for one category of data. The switch shows selected and only reports the new value
 * through onSelectedChange, so the card never flips on its own. compact switches to a vertical
 * tile, and badgeText is not drawn in that mode.
 */
@Composable
fun BackupDataCard(
    title: String,
    description: String,
    icon: ImageVector,
    accentColor: Color,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    badgeText: String? = null,
    compact: Boolean = false,
) {
    TechniphoneCardSurface(modifier = modifier) {
        if (compact) {
            // With a 150 dp minimum height and SpaceBetween, the icon row stays at the top and the
            // text at the bottom whenever the card is taller than its content.
            Column(
                modifier = Modifier
                    .heightIn(min = 150.dp)
                    .padding(TechniphoneSpacing.md),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    CategoryIcon(icon = icon, tint = accentColor, background = accentColor.copy(alpha = 0.12f))
                    Switch(checked = selected, onCheckedChange = onSelectedChange)
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = TechniphoneColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    // Only the compact tile caps the description at two lines; the full-width
                    // layout lets it wrap freely.
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = TechniphoneColors.textSecondary,
                        maxLines = 2,
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CategoryIcon(icon = icon, tint = accentColor, background = accentColor.copy(alpha = 0.12f))
                // The weighted column takes the width left after the icon and switch, so long text
                // wraps instead of pushing the switch off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium,
                            color = TechniphoneColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The spacer is added only with a badge, so a title without one leaves no
                        // trailing gap.
                        if (badgeText != null) {
                            Spacer(Modifier.width(TechniphoneSpacing.xs))
                            BackupBadge(text = badgeText, accentColor = accentColor)
                        }
                    }
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = TechniphoneColors.textSecondary,
                    )
                }
                Switch(checked = selected, onCheckedChange = onSelectedChange)
            }
        }
    }
}

/**
 * Clickable card naming where backups go. The whole surface calls onClick. accessible only picks
 * the badge color, success or error, while statusText is whatever the caller passes.
 */
@Composable
fun BackupDestinationCard(
    destination: String,
    statusText: String,
    accessible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = TechniphoneIcons.usbOtg,
) {
    TechniphoneCardSurface(modifier = modifier, onClick = onClick) {
        Row(
            modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CategoryIcon(
                icon = icon,
                tint = TechniphoneColors.turquoise,
                background = TechniphoneColors.turquoise.copy(alpha = 0.12f),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Fixed caption above the caller's destination text, which is capped at two lines.
                Text(
                    text = "Destination",
                    style = MaterialTheme.typography.labelMedium,
                    color = TechniphoneColors.textMuted,
                )
                Text(
                    text = destination,
                    style = MaterialTheme.typography.titleMedium,
                    color = TechniphoneColors.textPrimary,
                    maxLines = 2,
                )
                BackupBadge(
                    text = statusText,
                    accentColor = if (accessible) TechniphoneColors.success else TechniphoneColors.error,
                )
            }
        }
    }
}

/**
 * Card holding the automatic-backup switch. switchEnabled = false disables the control but still
 * shows the enabled state, so the current setting stays visible while changes are blocked.
 */
@Composable
fun BackupAutomaticCard(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    switchEnabled: Boolean = true,
    description: String = "Sauvegarde régulière des nouveaux éléments",
) {
    TechniphoneCardSurface(modifier = modifier) {
        Row(
            modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CategoryIcon(
                icon = TechniphoneIcons.backup,
                tint = TechniphoneColors.primaryBlue,
                background = TechniphoneColors.backgroundAccent,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "Sauvegarde automatique",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = TechniphoneColors.textSecondary,
                )
            }
            Switch(checked = enabled, onCheckedChange = onEnabledChange, enabled = switchEnabled)
        }
    }
}

/**
 * Summary after a run. The errors count alone picks the look: 0 gives the success icon, tint and
 * soft background, and any other value, even a negative one, gives the error set. For example,
 * copied = 120, skipped = 3, errors = 0 shows the success tile, while errors = 1 shows the error
 * tile. volume is a preformatted string placed before "transférés".
 */
@Composable
fun BackupResultCard(
    copied: Int,
    skipped: Int,
    errors: Int,
    volume: String,
    modifier: Modifier = Modifier,
    title: String = "Résultat de la sauvegarde",
) {
    TechniphoneCardSurface(modifier = modifier) {
        Column(
            modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
            verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryIcon(
                    icon = if (errors == 0) TechniphoneIcons.success else TechniphoneIcons.error,
                    tint = if (errors == 0) TechniphoneColors.success else TechniphoneColors.error,
                    background = if (errors == 0) TechniphoneColors.successSoft else TechniphoneColors.errorSoft,
                )
                Spacer(Modifier.width(TechniphoneSpacing.sm))
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = "$volume transférés",
                        style = MaterialTheme.typography.bodySmall,
                        color = TechniphoneColors.textSecondary,
                    )
                }
            }
            // SpaceBetween places the three metrics at the left edge, centre and right edge of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                ResultMetric("Copiés", copied, TechniphoneColors.success)
                ResultMetric("Ignorés", skipped, TechniphoneColors.primaryBlue)
                ResultMetric("Erreurs", errors, TechniphoneColors.error)
            }
        }
    }
}

/**
 * Error panel on a soft red fill with a faint red border. The secondary button appears only when
 * both actionText and onAction are non-null; either one alone is ignored.
 */
@Composable
fun BackupErrorCard(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = TechniphoneShapeTokens.card,
        color = TechniphoneColors.errorSoft,
        border = BorderStroke(1.dp, TechniphoneColors.error.copy(alpha = 0.2f)),
    ) {
        Column(
            modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
            verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = TechniphoneIcons.error,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = TechniphoneColors.error,
                )
                Text(title, style = MaterialTheme.typography.titleMedium, color = TechniphoneColors.textPrimary)
            }
            Text(message, style = MaterialTheme.typography.bodyMedium, color = TechniphoneColors.textSecondary)
            if (actionText != null && onAction != null) {
                BackupSecondaryButton(text = actionText, onClick = onAction)
            }
        }
    }
}

/**
 * Tinted banner with an icon, an optional title and a message. Top alignment keeps the icon level
 * with the first line when the message wraps to several lines.
 */
@Composable
fun BackupInfoBanner(
    message: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    icon: ImageVector = TechniphoneIcons.security,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = TechniphoneShapeTokens.control,
        color = TechniphoneColors.backgroundAccent,
    ) {
        Row(
            modifier = Modifier.padding(TechniphoneSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = TechniphoneColors.primaryBlue,
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (title != null) {
                    Text(title, style = MaterialTheme.typography.labelLarge, color = TechniphoneColors.deepBlue)
                }
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = TechniphoneColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Applies TechniphoneCardStyles.Standard at full width with a 1 dp border. It picks between two
 * Surface overloads because the clickable overload needs a non-null onClick. Omitting onClick
 * gives a plain surface without click handling.
 */
@Composable
private fun TechniphoneCardSurface(
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val style = TechniphoneCardStyles.Standard
    if (onClick == null) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = style.shape,
            color = style.containerColor,
            contentColor = style.contentColor,
            shadowElevation = style.shadowElevation,
            border = BorderStroke(1.dp, style.borderColor),
            content = content,
        )
    } else {
        Surface(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = style.shape,
            color = style.containerColor,
            contentColor = style.contentColor,
            shadowElevation = style.shadowElevation,
            border = BorderStroke(1.dp, style.borderColor),
            content = content,
        )
    }
}

/**
 * 50 dp tile in the control shape holding a 27 dp icon. A null contentDescription marks it
 * decorative, so screen readers rely on the card's text.
 */
@Composable
private fun CategoryIcon(icon: ImageVector, tint: Color, background: Color) {
    Box(
        modifier = Modifier
            .size(50.dp)
            .background(background, TechniphoneShapeTokens.control),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(27.dp), tint = tint)
    }
}

/**
 * Pill badge with a 12 % alpha fill of accentColor. The same color passed as contentColor becomes
 * the text color.
 */
@Composable
private fun BackupBadge(text: String, accentColor: Color) {
    Surface(
        shape = TechniphoneShapeTokens.pill,
        color = accentColor.copy(alpha = 0.12f),
        contentColor = accentColor,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * One figure over its caption. The value is printed with toString, so there is no grouping or
 * clamping, and a negative count appears as is.
 */
@Composable
private fun ResultMetric(label: String, value: Int, color: Color) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value.toString(), color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(label, color = TechniphoneColors.textMuted, style = MaterialTheme.typography.labelSmall)
    }
}
