/*
 * Renders the backup-in-progress screen inside the shared scaffold. It shows a progress ring with
 * the file count and copied volume, two metric cards repeating those figures, a transfer
 * illustration, the current status banner and control buttons. The caller owns every value and
 * callback, and the screen keeps no state of its own. It only maps the four status flags to which
 * buttons appear, their labels, their handlers and whether they are enabled.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.components.BackupInfoBanner
import fr.bellefen.backup.ui.components.BackupProgressRing
import fr.bellefen.backup.ui.components.BackupSecondaryButton
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.illustrations.TechniphoneTransferIllustration
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * progress goes to BackupProgressRing unchanged, null included. processedFiles and copiedVolume
 * each feed both the summary line and one metric card.
 */
@Suppress("LongParameterList")
@Composable
fun BackupProgressScreen(
    progress: Float?,
    processedFiles: Int,
    copiedVolume: String,
    statusMessage: String,
    stopRequested: Boolean,
    pausedByUser: Boolean,
    cancellationInProgress: Boolean,
    cancellationPendingDestination: Boolean,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onCancelPermanently: () -> Unit,
    onRunInBackground: () -> Unit,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    TechniphoneScreenScaffold(
        title = "Sauvegarde en cours",
        subtitle = "Vous pouvez continuer à utiliser votre téléphone",
        selectedNavigationIndex = 0,
        onNavigationSelected = onNavigationSelected,
        modifier = modifier,
        false
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
            BackupProgressRing(progress, size = 184.dp, strokeWidth = 14.dp)
            Text("Copie de vos données", style = MaterialTheme.typography.headlineSmall, color = TechniphoneColors.deepBlue, fontWeight = FontWeight.Bold)
            Text("$processedFiles fichier(s) traité(s) • $copiedVolume transférés", style = MaterialTheme.typography.bodyMedium, color = TechniphoneColors.textSecondary, textAlign = TextAlign.Center)
        }

        // Both cards get weight 1f, so the row splits its width evenly whatever the length of each
        // value.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm), verticalAlignment = Alignment.Top) {
            ProgressMetricCard(
                label = "Éléments traités",
                value = processedFiles.toString(),
                accentColor = TechniphoneColors.cyan,
                modifier = Modifier.weight(1f)
            )
            ProgressMetricCard(
                label = "Volume copié",
                value = copiedVolume,
                accentColor = TechniphoneColors.success,
                modifier = Modifier.weight(1f)
            )
        }

        TechniphoneTransferIllustration(Modifier.fillMaxWidth().height(150.dp), true)

        BackupInfoBanner(statusMessage, title = "État actuel", icon = TechniphoneIcons.security)

        // Label, handler and enabled state come from the same flags but are computed separately.
        // With cancellationInProgress true and cancellationPendingDestination false, the label
        // reads "Annulation en cours…" and the button is disabled. Adding the pending flag
        // re-enables it and wires it to onCancelPermanently, unless stopRequested is set, which
        // disables the button in every case.
        BackupSecondaryButton(
            text = when {
                // Branches are checked in order, so a pending destination cancellation outranks
                // every other flag and a pause outranks a stop request. For example, with
                // pausedByUser and stopRequested both true, the label is "Reprendre la sauvegarde"
                // and the handler is onResume, but the button stays disabled.
                cancellationPendingDestination -> "Réessayer l’annulation"
                cancellationInProgress -> "Annulation en cours…"
                pausedByUser -> "Reprendre la sauvegarde"
                stopRequested -> "Arrêt en cours…"
                else -> "Arrêter la sauvegarde"
            },
            onClick = if (cancellationPendingDestination) onCancelPermanently else if (pausedByUser) onResume else onStop,
            enabled = !stopRequested && (!cancellationInProgress || cancellationPendingDestination)
        )
        // The paused and unpaused branches are mutually exclusive, so exactly one extra button
        // follows the main one. The permanent-cancel button is disabled while a cancellation is
        // running.
        if (pausedByUser) {
            BackupSecondaryButton(
                text = "Annuler définitivement la sauvegarde",
                onClick = onCancelPermanently,
                enabled = !cancellationInProgress
            )
        }
        // While the backup is not paused, the user can leave through onRunInBackground. This
        // button has no enabled condition.
        if (!pausedByUser) {
            BackupSecondaryButton(
                text = "Continuer en arrière-plan",
                onClick = onRunInBackground
            )
        }
    }
}

/**
 * Shows the value above its label, with the value tinted in accentColor. The caller's modifier
 * carries the row weight onto the Surface.
 */
@Composable
private fun ProgressMetricCard(
    label: String,
    value: String,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier, shape = TechniphoneShapeTokens.card, color = TechniphoneColors.surface, shadowElevation = 3.dp) {
        Column(modifier = Modifier.padding(TechniphoneSpacing.md), verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.xs), horizontalAlignment = Alignment.Start) {
            Text(
                value,
                style = MaterialTheme.typography.titleLarge,
                color = accentColor,
                fontWeight = FontWeight.Bold
            )
            Text(label, style = MaterialTheme.typography.bodySmall, color = TechniphoneColors.textSecondary)
        }
    }
}
