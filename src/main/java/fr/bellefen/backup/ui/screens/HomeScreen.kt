package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.bellefen.backup.ui.components.BackupAutomaticCard
import fr.bellefen.backup.ui.components.BackupDataCard
import fr.bellefen.backup.ui.components.BackupDestinationCard
import fr.bellefen.backup.ui.components.BackupPrimaryButton
import fr.bellefen.backup.ui.components.BackupSecondaryButton
import fr.bellefen.backup.ui.components.BackupStatusCard
import fr.bellefen.backup.ui.components.TechniphoneSectionTitle
import fr.bellefen.backup.ui.components.TechniphoneStatusKind
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * Stateless screen: every value arrives as a parameter and every user action leaves through a
 * callback, so the caller owns all state and must pass updated values back for the UI to change.
 * consentAccepted gates most controls below.
 */
@Composable
fun HomeScreen(
    status: TechniphoneStatusKind,
    statusDescription: String,
    statusDetail: String,
    destinationName: String,
    destinationStatus: String,
    destinationAccessible: Boolean,
    consentAccepted: Boolean,
    onConsentChanged: (Boolean) -> Unit,
    photosSelected: Boolean,
    onPhotosSelectedChange: (Boolean) -> Unit,
    videosSelected: Boolean,
    onVideosSelectedChange: (Boolean) -> Unit,
    contactsSelected: Boolean,
    onContactsSelectedChange: (Boolean) -> Unit,
    documentsSelected: Boolean,
    onDocumentsSelectedChange: (Boolean) -> Unit,
    selectedDocumentCount: Int,
    onChooseDocuments: () -> Unit,
    onClearDocuments: () -> Unit,
    onRequestPermissions: () -> Unit,
    backupInProgress: Boolean,
    onBackupNow: () -> Unit,
    onDestinationClick: () -> Unit,
    autoBackupEnabled: Boolean,
    onAutomaticChange: (Boolean) -> Unit,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Index 0 marks this screen as the first navigation entry in the scaffold; navigation taps are
    // forwarded unchanged through onNavigationSelected, and the caller's modifier applies to the
    // scaffold rather than to any inner card.
    TechniphoneScreenScaffold(
        title = "TechniphoneBackup",
        subtitle = "Bonjour, vos données sont protégées",
        selectedNavigationIndex = 0,
        onNavigationSelected = onNavigationSelected,
        modifier = modifier
    ) {
        BackupStatusCard(
            kind = status,
            description = statusDescription,
            detail = statusDetail
        )

        BackupDestinationCard(
            destination = destinationName,
            statusText = destinationStatus,
            accessible = destinationAccessible,
            onClick = onDestinationClick
        )

        // Toggling the checkbox only reports the new value through onConsentChanged; the card, and
        // every control gated on consent, updates only once the caller feeds that value back as
        // consentAccepted.
        ClientAgreementCard(
            accepted = consentAccepted,
            onAcceptedChange = onConsentChanged
        )

        TechniphoneSectionTitle(
            title = "Vos données",
            label = "Choisissez les éléments à protéger"
        )

        // Each row holds two cards with weight(1f), so they split the row width minus the sm gap
        // equally. Top alignment keeps their tops level when one card's text wraps taller.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            BackupDataCard(
                title = "Photos",
                description = "Nouveaux souvenirs",
                icon = TechniphoneIcons.photos,
                accentColor = TechniphoneColors.cyan,
                selected = photosSelected,
                onSelectedChange = onPhotosSelectedChange,
                modifier = Modifier.weight(1f),
                compact = true
            )

            BackupDataCard(
                title = "Vidéos",
                description = "Vidéos autorisées",
                icon = TechniphoneIcons.videos,
                accentColor = TechniphoneColors.video,
                selected = videosSelected,
                onSelectedChange = onVideosSelectedChange,
                modifier = Modifier.weight(1f),
                compact = true
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            BackupDataCard(
                title = "Contacts",
                description = "Contacts modifiés",
                icon = TechniphoneIcons.contacts,
                accentColor = TechniphoneColors.success,
                selected = contactsSelected,
                onSelectedChange = onContactsSelectedChange,
                modifier = Modifier.weight(1f),
                compact = true
            )

            // The description is derived from the count, not from documentsSelected: 0 gives
            // "Aucun sélectionné", 3 gives "3 sélectionné(s)". The card can therefore be selected
            // while showing zero documents, or deselected while still showing a count.
            BackupDataCard(
                title = "Documents",
                description = if (selectedDocumentCount == 0) {
                    "Aucun sélectionné"
                } else {
                    "$selectedDocumentCount sélectionné(s)"
                },
                icon = TechniphoneIcons.documents,
                accentColor = TechniphoneColors.document,
                selected = documentsSelected,
                onSelectedChange = onDocumentsSelectedChange,
                modifier = Modifier.weight(1f),
                compact = true
            )
        }

        // Enablement is computed from consent and only the three media flags; documentsSelected is
        // not passed, because documents are reached through the picker button below instead.
        BackupSecondaryButton(
            text = "Gérer les autorisations Android",
            onClick = onRequestPermissions,
            enabled = canRequestPersonalDataPermissions(
                consentAccepted = consentAccepted,
                photosSelected = photosSelected,
                videosSelected = videosSelected,
                contactsSelected = contactsSelected
            ),
            icon = TechniphoneIcons.security
        )

        // The picker opens only when consent is given and the Documents card is selected, e.g.
        // consent true with documents false leaves it disabled.
        BackupSecondaryButton(
            text = "Choisir les documents",
            onClick = onChooseDocuments,
            enabled = consentAccepted && documentsSelected,
            icon = TechniphoneIcons.documents
        )

        // The clear button appears only while at least one document is chosen, and no enabled
        // value is passed to it here, so this screen does not tie it to consent.
        if (selectedDocumentCount > 0) {
            BackupSecondaryButton(
                text = "Vider la sélection de documents",
                onClick = onClearDocuments
            )
        }

        // Both the label and enabled follow backupInProgress. With consent true and a backup
        // running, the button is disabled and reads "Sauvegarde en cours...", so a second backup
        // cannot be started from here until the caller clears the flag.
        BackupPrimaryButton(
            text = if (backupInProgress) {
                "Sauvegarde en cours..."
            } else {
                "Sauvegarder maintenant"
            },
            onClick = onBackupNow,
            enabled = consentAccepted && !backupInProgress,
            icon = TechniphoneIcons.backup
        )

        // The switch is usable if consent is given or automatic backup is already on. With consent
        // false and auto on, the user can still switch it off; with both false, it cannot be
        // switched on.
        BackupAutomaticCard(
            enabled = autoBackupEnabled,
            onEnabledChange = onAutomaticChange,
            switchEnabled = consentAccepted || autoBackupEnabled
        )
    }
}

/**
 * Stateless consent card: it shows accepted as given and reports each checkbox toggle through
 * onAcceptedChange.
 */
@Composable
private fun ClientAgreementCard(
    accepted: Boolean,
    onAcceptedChange: (Boolean) -> Unit
) {
    // Acceptance changes both fill and border: accepted uses the soft success fill with a success
    // border at 30% alpha, otherwise the neutral surface and border colours.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = TechniphoneShapeTokens.card,
        color = if (accepted) TechniphoneColors.successSoft else TechniphoneColors.surface,
        border = BorderStroke(
            width = 1.dp,
            color = if (accepted) TechniphoneColors.success.copy(alpha = 0.30f) else TechniphoneColors.border
        )
    ) {
        Row(
            modifier = Modifier.padding(TechniphoneSpacing.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // The checkbox passes its requested new value straight to onAcceptedChange, so it
            // flips visually only after the caller changes accepted.
            Checkbox(
                checked = accepted,
                onCheckedChange = onAcceptedChange
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.xxs),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Accord client",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    text = "Le client autorise la sauvegarde des données sélectionnées.",
                    color = TechniphoneColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
