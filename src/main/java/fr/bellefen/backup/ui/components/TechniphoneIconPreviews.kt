/*
 * Builds a design-time preview that shows each TechniphoneIcons vector with its label inside
 * TechniphoneTheme. TechniphoneIconsPreview pairs labels with icons, splits the list into rows of
 * two and passes each pair to IconPreviewItem, which draws the tinted icon above its caption.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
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

@Preview(name = "Icônes Techniphone", showBackground = true)
@Composable
private fun TechniphoneIconsPreview() {
    // Each label is also passed as the icon's contentDescription, so it is the text accessibility
    // services read for that icon.
    val entries = listOf(
        "Photos" to TechniphoneIcons.photos,
        "Vidéos" to TechniphoneIcons.videos,
        "Contacts" to TechniphoneIcons.contacts,
        "Documents" to TechniphoneIcons.documents,
        "USB OTG" to TechniphoneIcons.usbOtg,
        "NAS" to TechniphoneIcons.nas,
        "Cloud" to TechniphoneIcons.cloud,
        "Sécurité" to TechniphoneIcons.security,
        "Sauvegarde" to TechniphoneIcons.backup,
        "Succès" to TechniphoneIcons.success,
        "Erreur" to TechniphoneIcons.error
    )
    TechniphoneTheme {
        Surface(color = TechniphoneColors.background) {
            Column(
                modifier = Modifier.padding(TechniphoneSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm)
            ) {
                // chunked(2) makes lists of two, except that the last one may hold a single item:
                // the 11 entries give five full rows and a sixth row holding only "Erreur".
                entries.chunked(2).forEach { rowEntries ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each item gets weight 1f, so the two items in a full row split the width
                        // left after the md gap evenly.
                        rowEntries.forEach { (label, icon) ->
                            IconPreviewItem(label, icon, Modifier.weight(1f))
                        }
                        // Keeps a lone last item at half the row width
                        if (rowEntries.size == 1) {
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
    // The caller's modifier carries the row weight, and padding is chained onto it so the weight
    // still applies.
    Column(
        modifier = modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 30dp size and a single tint draw every icon at the same scale and colour,
        // whatever size its vector declares.
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = TechniphoneColors.primaryBlue,
            modifier = Modifier.size(30.dp)
        )
        Text(label, color = TechniphoneColors.textSecondary)
    }
}
