package fr.bellefen.backup.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import fr.bellefen.backup.ui.theme.TechniphoneTheme

/**
 * Each preview uses the same dark background colour so the themed screens show against the same
 * backdrop as one another.
 */
@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun WelcomeScreenPreview() {
    // Every preview is wrapped in TechniphoneTheme; without it the screens would render with
    // default Material colours and typography instead of the app theme.
    TechniphoneTheme {
        WelcomeScreen(
            onConsentChange = {},
            firstRun = true,
            notificationsEnabled = true,
            onNotificationsEnabledChange = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun HomeScreenV2Preview() {
    TechniphoneTheme {
        HomeScreenV2(
            booted = HomeBootedState(
                destinationName = "USB-B90A",
                freeSpaceHuman = "117,2 Go libres",
                lastBackupRelative = "Aujourd'hui, 03:12",
                lastBackupDetail = "Aucun transfert récent",
                automaticEnabled = true,
                scheduleLabel = "Tous les jours à 03h00",
            ),
            state = BackupUiState(
                summaryTitle = "Votre dernière sauvegarde s'est terminée correctement.",
                summaryBody = "Photos : 0 sauvegardée(s) · Vidéos : 0 sauvegardée(s)",
            ),
            onStartBackup = {},
            onNavigationSelected = {},
            onNotificationsEnabledChange = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupProgressScreenPreview() {
    TechniphoneTheme {
        // The numbers are picked to look plausible rather than to agree: progress 0.42 sits near 3
        // of 7 files (about 0.43), so the bar and label look close.
        BackupProgressScreen(
            progress = 0.42f,
            currentFile = "Photos/IMG_20260613_103000.jpg",
            statusLabel = "3 traité(s) sur 7 · 3 ignoré(s)",
            onCancel = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupSuccessScreenPreview() {
    TechniphoneTheme {
        // The counts are chosen to be consistent with a SUCCESS status: 7 scanned, 3 uploaded and
        // no failures.
        BackupSuccessScreen(
            summary = BackupSummary(
                backupId = "preview-backup-success",
                terminalStatus = BackupTerminalStatus.SUCCESS,
                scanned = 7,
                uploaded = 3,
                failed = 0,
            ),
            state = BackupUiState(
                summaryTitle = "Votre dernière sauvegarde s'est terminée correctement.",
                summaryBody = "Photos : 3 sauvegardée(s) · Vidéos : 0 sauvegardée(s)",
            ),
            onBackToHome = {},
            onViewDetails = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupReportScreenPreview() {
    TechniphoneTheme {
        // SUCCESS_WITH_WARNINGS is paired with one failure and one warning message, so the report
        // screen shows its warning list as well as the counters.
        BackupReportScreen(
            summary = BackupSummary(
                backupId = "preview-backup-report",
                terminalStatus = BackupTerminalStatus.SUCCESS_WITH_WARNINGS,
                scanned = 42,
                uploaded = 3,
                failed = 1,
                warnings = listOf("Le hash d'une vidéo n'a pas pu être calculé."),
            ),
            onBackToHome = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupErrorScreenPreview() {
    TechniphoneTheme {
        BackupErrorScreen(
            message = "Destination indisponible.",
            onRetry = {},
            onBackToHome = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun DestinationsScreenPreview() {
    TechniphoneTheme {
        // Two connected destinations are listed, one for the phone and one for USB, so both kinds
        // of destination row appear in the same preview, with Unlimited eligibility.
        DestinationsScreen(
            selectedTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ATechniphoneBackup",
            backups = BackupEligibility.Unlimited,
            connectedDestinations = listOf(
                fr.bellefen.backup.TechniphoneConnectedDestination(
                    kind = fr.bellefen.backup.TechniphoneConnectedDestinationKind.PHONE,
                    name = "Google Pixel 8",
                    detail = "Sauvegarde locale",
                    availableBytesLabel = "42,5 Go libres",
                    connected = true,
                ),
                fr.bellefen.backup.TechniphoneConnectedDestination(
                    kind = fr.bellefen.backup.TechniphoneConnectedDestinationKind.USB,
                    name = "USB-B90A",
                    detail = "TechniphoneBackup",
                    availableBytesLabel = "117,2 Go libres",
                    connected = true,
                ),
            ),
            onDestinationClick = {},
            onUpgradeLicence = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun SettingsScreenPreview() {
    TechniphoneTheme {
        // Documents is left off with a count of 0 while the other three are on, so the preview
        // shows both a checked and an unchecked card and the zero-count label.
        SettingsScreen(
            consentAccepted = true,
            autoBackupEnabled = true,
            onAutomaticChange = {},
            photosSelected = true,
            onPhotosSelectedChange = {},
            videosSelected = true,
            onVideosSelectedChange = {},
            contactsSelected = true,
            onContactsSelectedChange = {},
            documentsSelected = false,
            onDocumentsSelectedChange = {},
            selectedDocumentCount = 0,
            onPermissionsClick = {},
            onLicenceClick = {},
            onNavigationSelected = {},
        )
    }
}

/**
 * Shared by every preview here, so all screens render at the same 390 × 844 dp size and can be
 * compared side by side.
 */
private const val PreviewWidth = 390

private const val PreviewHeight = 844
