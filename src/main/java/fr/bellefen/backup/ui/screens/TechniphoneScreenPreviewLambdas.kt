/*
 * Holds sample content for the app's screens as private composable lambdas, one per screen, each
 * calling its screen with fixed French text and counters. Every callback is an empty lambda
 * wrapped in remember, so each recomposition passes the same instance instead of a new one. A
 * callback's local name does not decide where it goes; the named arguments of the screen call do.
 * Since every callback does nothing, which one fills which parameter has no visible effect.
 * Changing a sample value changes only what that screen shows.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.bellefen.backup.ui.components.TechniphoneStatusKind

/**
 * WelcomeScreen takes two no-argument actions here. The one named onSettings fills onLearnMore,
 * and neither does anything when tapped.
 */
private val welcomeScreenPreview: @Composable () -> Unit = {
    val onStart = remember { {} }
    val onSettings = remember { {} }
    WelcomeScreen(
        onStart = onStart,
        onLearnMore = onSettings,
    )
}

/**
 * Puts the home screen in its up-to-date state. The status kind, description and last-backup
 * detail agree, the destination is accessible, consent is given and automatic backup is on.
 * Photos, videos and contacts are selected, while documents are off with a count of 0, and no
 * backup is running. The toggles get remembered no-ops taking a Boolean, the page switch gets one
 * taking an Int, and the remaining actions take no argument. The status kind sits in its own local
 * val, apart from the texts that describe it.
 */
private val homeScreenPreview: @Composable () -> Unit = {
    val kind = TechniphoneStatusKind.UP_TO_DATE
    val onBackup = remember { { _: Boolean -> } }
    val onStorage = remember { { _: Boolean -> } }
    val onNotifications = remember { { _: Boolean -> } }
    val onAutoBackup = remember { { _: Boolean -> } }
    val onEncryption = remember { { _: Boolean -> } }
    val onSync = remember { {} }
    val onOpenDetails = remember { {} }
    val onDismiss = remember { {} }
    val onRetry = remember { {} }
    val onCancel = remember { {} }
    val onLogs = remember { { _: Boolean -> } }
    val onPageChange = remember { { _: Int -> } }
    HomeScreen(
        status = kind,
        statusDescription = "Sauvegarde à jour",
        statusDetail = "Dernière sauvegarde aujourd’hui à 14:32",
        destinationName = "Clé USB OTG",
        destinationStatus = "Connectée et accessible",
        destinationAccessible = true,
        consentAccepted = true,
        photosSelected = true,
        videosSelected = true,
        contactsSelected = true,
        documentsSelected = false,
        selectedDocumentCount = 0,
        autoBackupEnabled = true,
        onBackupNow = onSync,
        onDestinationClick = onOpenDetails,
        onChooseDocuments = onDismiss,
        backupInProgress = false,
        onRequestPermissions = onRetry,
        onClearDocuments = onCancel,
        onConsentChanged = onBackup,
        onPhotosSelectedChange = onStorage,
        onVideosSelectedChange = onNotifications,
        onAutomaticChange = onAutoBackup,
        onContactsSelectedChange = onEncryption,
        onDocumentsSelectedChange = onLogs,
        onNavigationSelected = onPageChange,
    )
}

/**
 * A progress of 0.68f is a fraction between 0 and 1, not a percentage. With every stop and
 * cancellation flag false, this shows a copy that is running.
 */
private val backupProgressScreenPreview: @Composable () -> Unit = {
    val progress = 0.68f
    val onCancel = remember { {} }
    val onPause = remember { {} }
    val onResume = remember { {} }
    val onDone = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    BackupProgressScreen(
        progress = progress,
        processedFiles = 1356,
        copiedVolume = "3,8 Go",
        statusMessage = "La copie continue en arrière-plan.",
        pausedByUser = false,
        stopRequested = false,
        cancellationInProgress = false,
        cancellationPendingDestination = false,
        onCancelPermanently = onCancel,
        onStop = onPause,
        onResume = onResume,
        onRunInBackground = onDone,
        onNavigationSelected = onPageChange,
    )
}

/**
 * With errors and skipped both 0, this shows the success screen with no follow-up. The share
 * callback is passed to onFinish, so that button does nothing here.
 */
private val backupSuccessScreenPreview: @Composable () -> Unit = {
    val onOpen = remember { {} }
    val onShare = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    BackupSuccessScreen(
        destination = "Clé USB OTG",
        finishedAt = "aujourd’hui à 14:38",
        copied = 1995,
        errors = 0,
        skipped = 0,
        volume = "5,6 Go",
        reportText = "Rapport détaillé enregistré dans TechniphoneBackup.",
        onViewReport = onOpen,
        onFinish = onShare,
        onNavigationSelected = onPageChange,
    )
}

/**
 * The counters describe a copy that was interrupted: 1248 items skipped, 0 copied and 1 error,
 * yet 3,1 Go is shown as copied. The screen renders these values as given and does not check them
 * against each other.
 */
private val backupErrorScreenPreview: @Composable () -> Unit = {
    val onRetry = remember { {} }
    val onClose = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    BackupErrorScreen(
        title = "Destination inaccessible",
        message = "La clé USB OTG a peut-être été déconnectée.",
        reportText = "Reconnectez la clé USB, puis réessayez.",
        skipped = 1248,
        copied = 0,
        errors = 1,
        volume = "3,1 Go",
        actionsEnabled = true,
        onRetry = onRetry,
        onChooseDestination = onClose,
        onNavigationSelected = onPageChange,
    )
}

/**
 * Shows one accessible destination that can still be changed. The status string carries the free
 * space as plain text, and the detail joins a volume label and a folder name with a slash; the
 * screen renders both as given. onBack is bound to a tap on the current destination and onSelect
 * to adding a new one, and both do nothing. The page-change callback takes the selected index and
 * ignores it.
 */
private val destinationsScreenPreview: @Composable () -> Unit = {
    val onBack = remember { {} }
    val onSelect = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    DestinationsScreen(
        destinationName = "Clé USB OTG",
        destinationStatus = "Accessible • 58 Go disponibles",
        destinationDetail = "TEST_TECHNIPHONE_BACKUP / TechniphoneBackup",
        destinationAccessible = true,
        canChooseDestination = true,
        onCurrentDestinationClick = onBack,
        onAddDestination = onSelect,
        onNavigationSelected = onPageChange,
    )
}

/**
 * The choices match the home preview, so both screens show the same selection.
 */
private val settingsScreenPreview: @Composable () -> Unit = {
    val onAutoBackup = remember { { _: Boolean -> } }
    val onWifiOnly = remember { { _: Boolean -> } }
    val onNotify = remember { { _: Boolean -> } }
    val onCompress = remember { { _: Boolean -> } }
    val onVerify = remember { { _: Boolean -> } }
    val onReset = remember { {} }
    val onAbout = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    SettingsScreen(
        consentAccepted = true,
        autoBackupEnabled = true,
        onAutomaticChange = onAutoBackup,
        photosSelected = true,
        onPhotosSelectedChange = onWifiOnly,
        videosSelected = true,
        onVideosSelectedChange = onNotify,
        contactsSelected = true,
        onContactsSelectedChange = onCompress,
        documentsSelected = false,
        onDocumentsSelectedChange = onVerify,
        selectedDocumentCount = 0,
        onPermissionsClick = onReset,
        onLicenceClick = onAbout,
        onNavigationSelected = onPageChange,
    )
}
