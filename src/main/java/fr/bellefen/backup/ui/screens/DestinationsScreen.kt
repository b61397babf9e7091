/*
 * Renders the destinations screen: a card for the current destination with its folder detail, then
 * a phone storage card that can be chosen and two cards marked as coming soon, all inside the
 * shared screen scaffold. Every value arrives as a parameter and every action leaves through a
 * callback, so the screen keeps no state of its own. The phone storage card and the bottom button
 * both call onAddDestination and are both gated by canChooseDestination. Both card kinds draw
 * their contents with DestinationCardContent and differ only in their outer Surface and badge
 * text.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.components.BackupDestinationCard
import fr.bellefen.backup.ui.components.BackupInfoBanner
import fr.bellefen.backup.ui.components.TechniphoneSectionTitle
import fr.bellefen.backup.ui.components.BackupPrimaryButton
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

@Composable
fun DestinationsScreen(
    destinationName: String,
    destinationStatus: String,
    destinationDetail: String,
    destinationAccessible: Boolean,
    canChooseDestination: Boolean,
    onCurrentDestinationClick: () -> Unit,
    onAddDestination: () -> Unit,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The navigation index is fixed at 1 for this screen, and onNavigationSelected is handed to
    // the scaffold unchanged.
    TechniphoneScreenScaffold(
        title = "Destinations",
        subtitle = "Choisissez où protéger vos données",
        selectedNavigationIndex = 1,
        onNavigationSelected = onNavigationSelected,
        modifier = modifier
    ) {
        TechniphoneSectionTitle("Vos destinations", label = "Destination actuelle")
        // The icon is always usbOtg, whatever destinationName holds; only the status text and
        // accessible flag vary.
        BackupDestinationCard(
            destination = destinationName,
            statusText = destinationStatus,
            accessible = destinationAccessible,
            icon = TechniphoneIcons.usbOtg,
            onClick = onCurrentDestinationClick
        )
        // destinationDetail becomes the banner body under a fixed title, so an empty detail still
        // shows the banner with that title.
        BackupInfoBanner(
            message = destinationDetail,
            title = "Dossier utilisé",
            icon = TechniphoneIcons.documents
        )

        TechniphoneSectionTitle("Ajouter une destination", label = "Choisissez votre support")
        // This card and the button below share the same callback and enabled flag, so disabling
        // choice turns off both entry points together.
        AvailableDestinationCard(
            title = "Stockage du téléphone",
            subtitle = "Choisir un dossier avec Android",
            icon = TechniphoneIcons.documents,
            accentColor = TechniphoneColors.cyan,
            enabled = canChooseDestination,
            onClick = onAddDestination
        )
        // These cards take no click handler, so they show the option but cannot be acted on.
        FutureDestinationCard(
            title = "Cloud sécurisé",
            subtitle = "Retrouvez vos données où que vous soyez",
            icon = TechniphoneIcons.cloud,
            accentColor = TechniphoneColors.turquoise
        )
        FutureDestinationCard(
            title = "Serveur NAS",
            subtitle = "Sauvegarde sur votre réseau local",
            icon = TechniphoneIcons.nas,
            accentColor = TechniphoneColors.primaryBlue
        )
        BackupPrimaryButton(
            text = "Ajouter une destination",
            icon = TechniphoneIcons.usbOtg,
            onClick = onAddDestination,
            enabled = canChooseDestination
        )
    }
}

@Composable
private fun AvailableDestinationCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accentColor: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The Surface overload with onClick makes the whole card a click target; when enabled is false
    // it stops taking clicks.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = TechniphoneShapeTokens.card,
        color = TechniphoneColors.surface,
        shadowElevation = 3.dp
    ) {
        DestinationCardContent(title, subtitle, icon, accentColor, "DISPONIBLE")
    }
}

@Composable
private fun FutureDestinationCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accentColor: Color
) {
    // The Surface overload without onClick does not take clicks; the 1dp border and lower
    // elevation (2dp against 3dp) set it apart from the available card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = TechniphoneShapeTokens.card,
        color = TechniphoneColors.surface,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, TechniphoneColors.border)
    ) {
        DestinationCardContent(title, subtitle, icon, accentColor, "BIENTÔT")
    }
}

@Composable
private fun DestinationCardContent(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accentColor: Color,
    badge: String
) {
    Row(
        modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
        horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The accent colour at 12% alpha gives a pale tile behind the icon, which is drawn in the
        // full accent colour.
        Surface(
            shape = TechniphoneShapeTokens.control,
            color = accentColor.copy(alpha = 0.12f)
        ) {
            // The content description is null, so accessibility services skip the icon; 12dp
            // padding around a 28dp icon gives a 52dp tile.
            Icon(icon, null, Modifier.padding(12.dp).size(28.dp), tint = accentColor)
        }
        // weight(1f) gives the text column all remaining width, pushing the badge to the far end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = TechniphoneColors.textSecondary)
        }
        Text(
            text = badge,
            style = MaterialTheme.typography.labelSmall,
            color = accentColor,
            fontWeight = FontWeight.Bold
        )
    }
}
