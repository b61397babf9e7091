/*
 * Renders the screen shown after a backup finishes, inside the shared screen scaffold. The caller
 * passes in strings and counts that are already formatted. The screen only joins the destination
 * and the finish time, and does no other computation. Both buttons and the bottom navigation pass
 * events straight to the caller's callbacks.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import fr.bellefen.backup.ui.components.BackupInfoBanner
import fr.bellefen.backup.ui.components.BackupResultCard
import fr.bellefen.backup.ui.components.BackupPrimaryButton
import fr.bellefen.backup.ui.components.BackupSecondaryButton
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.illustrations.TechniphoneSuccessOrb
import fr.bellefen.backup.ui.theme.TechniphoneColors

/**
 * Holds no state, so every value shown comes from the parameters. The copied, skipped and errors
 * counts reach the result card unchecked and are shown exactly as given.
 */
@Composable
fun BackupSuccessScreen(
    destination: String,
    finishedAt: String,
    copied: Int,
    skipped: Int,
    errors: Int,
    volume: String,
    reportText: String,
    onFinish: () -> Unit,
    onViewReport: () -> Unit,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Navigation index 0 stays selected here.
    TechniphoneScreenScaffold(
        title = "Sauvegarde terminée",
        subtitle = "Tout est en sécurité",
        selectedNavigationIndex = 0,
        onNavigationSelected = onNavigationSelected,
        modifier = modifier,
    ) {
        // Centres only the orb and the two headings. The card, banner and buttons sit outside this
        // column, so this centring does not apply to them.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The orb is fixed at 184 dp.
            TechniphoneSuccessOrb(Modifier.size(184.dp))
            Text(
                text = "Vos données sont sauvegardées",
                color = TechniphoneColors.deepBlue,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Joins destination and finish time with a bullet, for example "Disque • 14:32". Both
            // values are shown verbatim.
            Text(
                text = "$destination • $finishedAt",
                color = TechniphoneColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Takes its arguments by position, so keep the order: copied, skipped, errors, volume.
        BackupResultCard(copied, skipped, errors, volume)
        // Shows the report text inline under a fixed title.
        BackupInfoBanner(
            message = reportText,
            title = "Rapport de sauvegarde",
            icon = TechniphoneIcons.documents,
        )
        // Receives only the callback, not reportText.
        BackupPrimaryButton("Voir le rapport", onViewReport, icon = TechniphoneIcons.documents)
        // Finishing is the secondary action, placed below the report button.
        BackupSecondaryButton("Terminer", onFinish, icon = TechniphoneIcons.success)
    }
}
