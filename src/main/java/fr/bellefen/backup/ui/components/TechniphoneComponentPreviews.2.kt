package fr.bellefen.backup.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneSpacing
import fr.bellefen.backup.ui.theme.TechniphoneTheme

/**
 * FlowRow is still an experimental layout API, so every preview that uses it needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Preview(name = "Boutons / chips / progression", showBackground = true)
@Composable
private fun TechniphoneControlsPreview() {
    // The theme wraps everything so the Material typography used below comes from the app theme,
    // not the default one.
    TechniphoneTheme {
        TechniphoneCard(contentPadding = TechniphoneSpacing.lg) {
            Column(verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.lg)) {
                Text(
                    text = "Sauvegarde intelligente",
                    style = MaterialTheme.typography.headlineSmall,
                    color = TechniphoneColors.textPrimary
                )
                TechMetricLine("État", "Prêt à explorer")
                TechniphoneDivider()
                TechniphonePrimaryButton(text = "Explorer les sources")
                TechniphoneSecondaryButton(text = "Vérifier les accès")

                FlowRow(horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm)) {
                    TechniphoneChip(text = "Photos")
                    TechniphoneChip(text = "USB")
                    TechniphoneChip(text = "NAS")
                }

                // 0.42f is a fraction in 0..1 and should show the bar a little under half full.
                TechniphoneProgressIndicator(fraction = 0.42f)
            }
        }
    }
}

/**
 * The opt-in is needed here for the FlowRow holding the stat tiles.
 */
@OptIn(ExperimentalLayoutApi::class)
@Preview(name = "Cartes et métriques", showBackground = true)
@Composable
private fun TechniphoneCardsPreview() {
    TechniphoneTheme {
        TechniphoneCard {
            SectionHeader(
                title = "Dernière sauvegarde",
                subtitle = "Résumé local",
                icon = TechniphoneIcons.Backup,
                action = { StatusBadge(text = "Succès", kind = BadgeKind.Success) }
            )
            TechniphoneDivider()
            // FlowRow wraps the three tiles onto more lines when the preview width cannot fit them
            // side by side, e.g. the long "Stockage local" value.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md)) {
                StatTile(
                    label = "Éléments",
                    value = "12 480",
                    icon = TechniphoneIcons.Documents,
                    modifier = Modifier.weight(1f),
                    valueColor = TechniphoneColors.success
                )
                StatTile(
                    label = "Durée",
                    value = "12 min",
                    icon = TechniphoneIcons.Sync,
                    modifier = Modifier.weight(1f),
                    valueColor = TechniphoneColors.textPrimary
                )
                StatTile(
                    label = "Destination",
                    value = "Stockage local",
                    icon = TechniphoneIcons.Security,
                    modifier = Modifier.weight(1f),
                    valueColor = TechniphoneColors.textPrimary
                )
            }
            TechniphoneErrorCard(message = "2 fichiers temporairement verrouillés.")
        }
    }
}

/**
 * This preview lists every icon with its label on the theme background, so a missing or mismatched
 * icon is easy to spot.
 */
@Preview(name = "Icônes Techniphone", showBackground = true)
@Composable
private fun TechniphoneIconsPreview() {
    val entries = listOf(
        "Photos" to TechniphoneIcons.Photos,
        "Vidéos" to TechniphoneIcons.Videos,
        "Contacts" to TechniphoneIcons.Contacts,
        "Documents" to TechniphoneIcons.Documents,
        "USB OTG" to TechniphoneIcons.UsbOtg,
        "NAS" to TechniphoneIcons.Nas,
        "Cloud" to TechniphoneIcons.Cloud,
        "Sécurité" to TechniphoneIcons.Security,
        "Sauvegarde" to TechniphoneIcons.Backup,
        "Succès" to TechniphoneIcons.Success,
        "Erreur" to TechniphoneIcons.Error
    )
    TechniphoneTheme {
        Surface(color = TechniphoneColors.background) {
            Column(
                modifier = Modifier.padding(TechniphoneSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm)
            ) {
                // chunked(2) makes rows of two; with the 11 entries here that gives five full rows
                // and a last row holding only "Erreur".
                entries.chunked(2).forEach { rowEntries ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each item gets weight 1f so both icons in a row share the width equally,
                        // whatever their label length.
                        rowEntries.forEach { (label, icon) ->
                            IconPreviewItem(label, icon, Modifier.weight(1f))
                        }
                        // Keeps a lone last item at half the row width
                        if (rowEntries.size == 1) {
                            // The spacer takes the empty second slot with the same weight, so the
                            // lone item keeps half the row width like the items above it.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun IconPreviewItem(label: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = TechniphoneColors.primaryBlue,
            modifier = Modifier.size(30.dp)
        )
        Text(label, color = TechniphoneColors.textSecondary)
    }
}
