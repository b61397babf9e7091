/*
 * Renders each main screen of the backup app inside TechniphoneTheme as an IDE preview, feeding
 * fixed sample values and empty lambdas so layouts can be inspected without a running backup,
 * storage access or navigation. All seven previews share one canvas size and dark background
 * through the two private constants at the end, so changing those constants resizes every preview
 * at once. The sample values are kept consistent with each other within a screen, so the previewed
 * text matches the previewed numbers.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import fr.bellefen.backup.ui.theme.TechniphoneTheme

/**
 * backgroundColor takes a Long in ARGB form; the leading FF byte keeps the background fully
 * opaque.
 */
@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun WelcomeScreenPreview() {
    TechniphoneTheme {
        // Both callbacks are empty, so tapping in interactive preview mode does nothing.
        WelcomeScreen(
            onStart = {},
            onLearnMore = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun HomeScreenPreview() {
    TechniphoneTheme {
        // Documents are off and selectedDocumentCount is 0, which keeps the sample coherent. The
        // status enum is referenced by its full package path rather than imported.
        HomeScreen(
            status = fr.bellefen.backup.ui.components.TechniphoneStatusKind.UP_TO_DATE,
            statusDescription = "Votre dernière sauvegarde s'est terminée correctement.",
            statusDetail = "Photos : 0 sauvegardée(s) · Vidéos : 0 sauvegardée(s)",
            destinationName = "USB-B90A",
            destinationStatus = "117,2 Go libres",
            destinationAccessible = true,
            consentAccepted = true,
            onConsentChanged = {},
            photosSelected = true,
            onPhotosSelectedChange = {},
            videosSelected = true,
            onVideosSelectedChange = {},
            contactsSelected = false,
            onContactsSelectedChange = {},
            documentsSelected = false,
            onDocumentsSelectedChange = {},
            selectedDocumentCount = 0,
            onChooseDocuments = {},
            onClearDocuments = {},
            onRequestPermissions = {},
            backupInProgress = false,
            onBackupNow = {},
            onDestinationClick = {},
            autoBackupEnabled = true,
            onAutomaticChange = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupProgressScreenPreview() {
    TechniphoneTheme {
        // The flags are all false, so this shows a running backup that is neither paused nor being
        // cancelled. processedFiles = 3 matches the "3 … sur 7" in statusMessage, with progress
        // 0.42 given separately as a 0 to 1 fraction.
        BackupProgressScreen(
            progress = 0.42f,
            processedFiles = 3,
            copiedVolume = "12,40 Mo",
            statusMessage = "3 traité(s) sur 7 · 3 ignoré(s)",
            stopRequested = false,
            pausedByUser = false,
            cancellationInProgress = false,
            cancellationPendingDestination = false,
            onStop = {},
            onResume = {},
            onCancelPermanently = {},
            onRunInBackground = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupSuccessScreenPreview() {
    // The report text's 3 saved photos agrees with copied = 3, so the summary and the counters
    // tell the same story.
    TechniphoneTheme {
        // The counts are chosen to be consistent with a SUCCESS status: 7 scanned, 3 copied and
        // no failures.
        BackupSuccessScreen(
            destination = "USB-B90A",
            finishedAt = "14:38",
            copied = 3,
            skipped = 4,
            errors = 0,
            volume = "12,40 Mo",
            reportText = "Photos : 3 sauvegardée(s) · Vidéos : 0 sauvegardée(s)",
            onFinish = {},
            onViewReport = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun BackupErrorScreenPreview() {
    TechniphoneTheme {
        // One error, nothing copied and a zero volume fit an interruption caused by an unavailable
        // destination. actionsEnabled = true previews the state where retry and destination choice
        // are offered.
        BackupErrorScreen(
            title = "Sauvegarde interrompue",
            message = "Destination indisponible.",
            reportText = "Sauvegarde automatique interrompue : destination inaccessible.",
            copied = 0,
            skipped = 0,
            errors = 1,
            volume = "0 o",
            actionsEnabled = true,
            onRetry = {},
            onChooseDestination = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun DestinationsScreenPreview() {
    TechniphoneTheme {
        // The current destination is a USB folder picked with Android's folder chooser.
        DestinationsScreen(
            destinationName = "USB-B90A",
            destinationStatus = "Accessible",
            destinationDetail = "content://com.android.externalstorage.documents/tree/primary%3ATechniphoneBackup",
            destinationAccessible = true,
            canChooseDestination = true,
            onCurrentDestinationClick = {},
            onAddDestination = {},
            onNavigationSelected = {},
        )
    }
}

@Preview(widthDp = PreviewWidth, heightDp = PreviewHeight, showBackground = true, backgroundColor = 0xFF07101D)
@Composable
private fun SettingsScreenPreview() {
    TechniphoneTheme {
        // Contacts are selected here but not in the Home preview, so the two previews show both
        // states of that option.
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
 * Width and height are in dp and describe a portrait phone of 390 by 844, used by every preview in
 * this file.
 */
private const val PreviewWidth = 390

private const val PreviewHeight = 844
