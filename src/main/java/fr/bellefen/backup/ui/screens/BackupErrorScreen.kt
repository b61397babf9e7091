/*
 * Lays out the screen shown when a backup stops early. It shows a centered error icon with the
 * caller's title and message, then the technical report, the copied, skipped and error counts with
 * the volume, a reassurance banner and two actions. Everything sits inside the shared screen
 * scaffold with the first navigation entry selected. The screen holds no state: retrying and
 * choosing another destination are passed back to the caller through callbacks.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.components.BackupErrorCard
import fr.bellefen.backup.ui.components.BackupInfoBanner
import fr.bellefen.backup.ui.components.BackupResultCard
import fr.bellefen.backup.ui.components.BackupPrimaryButton
import fr.bellefen.backup.ui.components.BackupSecondaryButton
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens

@Composable
internal fun BackupErrorScreen(
    title: String,
    message: String,
    reportText: String,
    copied: Int,
    skipped: Int,
    errors: Int,
    volume: String,
    actionsEnabled: Boolean,
    onRetry: () -> Unit,
    onChooseDestination: () -> Unit,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The scaffold header uses fixed text rather than the title parameter, which only appears as
    // the heading below the icon.
    TechniphoneScreenScaffold(
        title = "Sauvegarde interrompue",
        subtitle = "Vos données d’origine n’ont pas été modifiées",
        selectedNavigationIndex = 0,
        onNavigationSelected = onNavigationSelected,
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 104 dp tinted badge with the 58 dp icon centered inside leaves 23 dp of background
            // on each side.
            Box(
                modifier = Modifier
                    .size(104.dp)
                    .background(TechniphoneColors.errorSoft, TechniphoneShapeTokens.hero),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = TechniphoneIcons.error,
                    contentDescription = null,
                    modifier = Modifier.size(58.dp),
                    tint = TechniphoneColors.error
                )
            }
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = TechniphoneColors.deepBlue,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = TechniphoneColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The raw report text is shown as given, under a fixed heading.
        BackupErrorCard("Détail technique", reportText)
        // The card gets its own fixed title, while the counts and the volume come straight from
        // the caller.
        BackupResultCard(copied, skipped, errors, volume, title = "Sauvegarde incomplète")
        BackupInfoBanner(
            message = "Les photos, vidéos, contacts et documents présents sur le téléphone restent intacts.",
            title = "Aucune donnée supprimée",
            icon = TechniphoneIcons.security
        )
        // Both buttons take the same actionsEnabled flag, so turning it off blocks retrying and
        // choosing a destination together.
        BackupPrimaryButton(
            text = "Réessayer",
            icon = TechniphoneIcons.backup,
            onClick = onRetry,
            enabled = actionsEnabled
        )
        BackupSecondaryButton(
            text = "Choisir une autre destination",
            icon = TechniphoneIcons.usbOtg,
            onClick = onChooseDestination,
            enabled = actionsEnabled
        )
    }
}
