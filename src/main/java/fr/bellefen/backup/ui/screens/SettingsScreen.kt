/*
 * Renders the backup settings screen as stateless Compose UI. Every value comes in as a parameter
 * and every change goes back through a callback, so the caller owns the state and must recompose
 * with new values. The scaffold lays out sections for automation, data selection, privacy and
 * licence, in that order. Consent gates both the automatic-backup switch and the permissions
 * button.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.bellefen.backup.DEFAULT_AUTOMATIC_BACKUP_POLICY
import fr.bellefen.backup.ui.components.BackupAutomaticCard
import fr.bellefen.backup.ui.components.BackupDataCard
import fr.bellefen.backup.ui.components.BackupInfoBanner
import fr.bellefen.backup.ui.components.BackupSecondaryButton
import fr.bellefen.backup.ui.components.TechniphoneSectionTitle
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors

/**
 * None of the selection callbacks change the parameters here; a toggle only shows once the caller
 * passes the new value back.
 */
@Composable
fun SettingsScreen(
    consentAccepted: Boolean,
    autoBackupEnabled: Boolean,
    onAutomaticChange: (Boolean) -> Unit,
    photosSelected: Boolean,
    onPhotosSelectedChange: (Boolean) -> Unit,
    videosSelected: Boolean,
    onVideosSelectedChange: (Boolean) -> Unit,
    contactsSelected: Boolean,
    onContactsSelectedChange: (Boolean) -> Unit,
    documentsSelected: Boolean,
    onDocumentsSelectedChange: (Boolean) -> Unit,
    selectedDocumentCount: Int,
    onPermissionsClick: () -> Unit,
    onLicenceClick: () -> Unit,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    TechniphoneScreenScaffold(
        title = "Paramètres",
        subtitle = "Personnalisez votre sauvegarde",
        // Index of the settings entry in the bottom navigation
        selectedNavigationIndex = 2,
        onNavigationSelected = onNavigationSelected,
        modifier = modifier,
    ) {
        TechniphoneSectionTitle(
            title = "Automatisation",
            label = "Tranquillité",
        )
        // The switch stays usable without consent only while backup is on, so it can be turned off
        // but not on. For example, with consent false and auto backup true the switch is enabled;
        // once the caller sets auto backup false, false || false disables it. The frequency text
        // comes from the shared default policy's repeat interval, not from any per-user setting.
        BackupAutomaticCard(
            enabled = autoBackupEnabled,
            onEnabledChange = onAutomaticChange,
            switchEnabled = consentAccepted || autoBackupEnabled,
            description = automaticBackupFrequencyDescription(
                repeatIntervalHours = DEFAULT_AUTOMATIC_BACKUP_POLICY.repeatIntervalHours,
            ),
        )
        TechniphoneSectionTitle(
            title = "Données sauvegardées",
            label = "Sélection",
        )
        // Each of the four data cards toggles independently through its own callback; nothing here
        // stops all four from being deselected.
        BackupDataCard(
            title = "Photos",
            description = "Sauvegarder les nouvelles photos autorisées",
            icon = TechniphoneIcons.photos,
            accentColor = TechniphoneColors.cyan,
            selected = photosSelected,
            onSelectedChange = onPhotosSelectedChange,
        )
        BackupDataCard(
            title = "Vidéos",
            description = "Sauvegarder les nouvelles vidéos autorisées",
            icon = TechniphoneIcons.videos,
            accentColor = TechniphoneColors.video,
            selected = videosSelected,
            onSelectedChange = onVideosSelectedChange,
        )
        BackupDataCard(
            title = "Contacts",
            description = "Exporter les contacts modifiés",
            icon = TechniphoneIcons.contacts,
            accentColor = TechniphoneColors.success,
            selected = contactsSelected,
            onSelectedChange = onContactsSelectedChange,
        )
        // The count is shown as given, so zero reads "0 document(s) sélectionné(s)" whether or not
        // the card is selected.
        BackupDataCard(
            title = "Documents",
            description = "$selectedDocumentCount document(s) sélectionné(s)",
            icon = TechniphoneIcons.documents,
            accentColor = TechniphoneColors.document,
            selected = documentsSelected,
            onSelectedChange = onDocumentsSelectedChange,
        )
        TechniphoneSectionTitle(
            title = "Confidentialité",
            label = "Vos données",
        )
        BackupInfoBanner(
            message = "TechniphoneBackup ne supprime jamais les fichiers de votre téléphone ou de votre destination.",
            title = "Protection locale",
            icon = TechniphoneIcons.security,
        )
        // The documents selection is not passed to the permission check, so only consent and the
        // photo, video and contact choices decide whether this button is enabled.
        BackupSecondaryButton(
            text = "Gérer les autorisations",
            icon = TechniphoneIcons.security,
            enabled = canRequestPersonalDataPermissions(
                consentAccepted = consentAccepted,
                photosSelected = photosSelected,
                videosSelected = videosSelected,
                contactsSelected = contactsSelected,
            ),
            onClick = onPermissionsClick,
        )
        TechniphoneSectionTitle(
            title = "Licence",
            label = "Activation",
        )
        // No enabled flag is passed, unlike the permissions button, so consent does not gate
        // licence management here.
        BackupSecondaryButton(
            text = "Gérer ma licence",
            onClick = onLicenceClick,
            icon = TechniphoneIcons.security,
        )
    }
}
