package fr.bellefen.backup.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.bellefen.backup.ui.components.TechniphoneStatusKind

/**
 * These previews are private values rather than annotated preview functions, so they are only
 * reached from inside this file.
 */
private val welcomeScreenPreview: @Composable () -> Unit = {
    val onStart = remember { {} }
    val onSettings = remember { {} }
    WelcomeScreen(
        onStart = onStart,
        onSettings = onSettings,
    )
}

/**
 * Every callback is a no-op held in remember, so each recomposition of the preview passes the same
 * lambda instances and the screen under preview sees unchanged parameters.
 */
private val homeScreenV2Preview: @Composable () -> Unit = {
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
    HomeScreenV2(
        status = kind,
        destinationValue = "Sauvegarde à jour",
        destinationSubtitle = "Dernière sauvegarde aujourd’hui à 14:32",
        storageValue = "Clé USB OTG",
        storageSubtitle = "Connectée et accessible",
        rcloneAvailable = true,
        backupEnabled = true,
        storageEnabled = true,
        notificationsEnabled = true,
        autoBackupEnabled = true,
        encryptionEnabled = true,
        storagePercent = 89,
        onSync = onSync,
        onOpenDetails = onOpenDetails,
        onDismiss = onDismiss,
        showInlineProgress = false,
        onRetry = onRetry,
        onCancel = onCancel,
        autoBackupToggleEnabled = true,
        onBackupToggle = onBackup,
        onStorageToggle = onStorage,
        onNotificationsToggle = onNotifications,
        onAutoBackupToggle = onAutoBackup,
        onEncryptionToggle = onEncryption,
        onLogsToggle = onLogs,
        onPageChange = onPageChange,
    )
}

/**
 * A progress of 0.68f is a fraction between 0 and 1, not a percentage. With estimationReady,
 * backgroundSafe and canSwipe all false, this shows the state before an estimate exists.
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
        processed = 1356,
        copiedSize = "3,8 Go",
        currentFileHint = "La copie continue en arrière-plan.",
        paused = false,
        backgroundSafe = false,
        estimationReady = false,
        canSwipe = false,
        onCancel = onCancel,
        onPause = onPause,
        onResume = onResume,
        onDone = onDone,
        onPageChange = onPageChange,
    )
}

/**
 * With errors and reviewItems both 0, this shows the success screen with no follow-up. The share
 * callback is passed to onRestorePreview, so that button does nothing here.
 */
private val backupSuccessScreenPreview: @Composable () -> Unit = {
    val onOpen = remember { {} }
    val onShare = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    BackupSuccessScreen(
        destination = "Clé USB OTG",
        dateLabel = "aujourd’hui à 14:38",
        totalFiles = 1995,
        errors = 0,
        reviewItems = 0,
        copiedSize = "5,6 Go",
        reportMessage = "Rapport détaillé enregistré dans TechniphoneBackup.",
        onOpenReport = onOpen,
        onRestorePreview = onShare,
        onPageChange = onPageChange,
    )
}

/**
 * The summary text is passed as a fixed string and is not computed from the counters, so it can
 * disagree with them: it lists 13 photos and 1 video while photosCopied is 14, which equals their
 * sum.
 */
private val backupReportScreenPreview: @Composable () -> Unit = {
    val onClose = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    BackupReportScreen(
        status = "Sauvegarde réussie",
        destinationName = "Clé USB OTG",
        finishedAt = "01/09/2026 14:38",
        summary = "Résumé :\nPhotos copiées : 13\nVidéos copiées : 1\nFichiers ignorés : 33\nErreurs : 0\nVolume copié : 5,6 Go",
        photosCopied = 14,
        ignored = 33,
        errors = 0,
        copiedSize = "5,6 Go",
        onClose = onClose,
        onPageChange = onPageChange,
    )
}

/**
 * The counters describe a copy that was interrupted: 1248 items processed, 0 copied and 1 error,
 * yet 3,1 Go is shown as copied. The screen renders these values as given and does not check them
 * against each other.
 */
private val backupErrorScreenPreview: @Composable () -> Unit = {
    val onRetry = remember { {} }
    val onClose = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    BackupErrorScreen(
        errorType = "Destination inaccessible",
        reason = "La clé USB OTG a peut-être été déconnectée.",
        action = "Reconnectez la clé USB, puis réessayez.",
        processed = 1248,
        copied = 0,
        error = 1,
        copiedSize = "3,1 Go",
        canResume = true,
        onRetry = onRetry,
        onContinueOnPrinciplesPhone = onClose,
        onPageChange = onPageChange,
    )
}

private val destinationsScreenPreview: @Composable () -> Unit = {
    val onBack = remember { {} }
    val onSelect = remember { {} }
    val onPageChange = remember { { _: Int -> } }
    DestinationsScreen(
        destinationName = "Clé USB OTG",
        destinationState = "Accessible • 58 Go disponibles",
        path = "TEST_TECHNIPHONE_BACKUP / TechniphoneBackup",
        writable = true,
        consentGranted = true,
        onBack = onBack,
        onSelect = onSelect,
        onPageChange = onPageChange,
    )
}

/**
 * The storagePercent of 89 matches the home preview, so both screens show the same storage level.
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
        rcloneAvailable = true,
        autoBackupEnabled = true,
        onAutoBackupChange = onAutoBackup,
        wifiOnly = true,
        onWifiOnlyChange = onWifiOnly,
        notifications = true,
        onNotificationsChange = onNotify,
        compression = true,
        onCompressionChange = onCompress,
        verification = true,
        onVerificationChange = onVerify,
        storagePercent = 89,
        onResetPermissions = onReset,
        onAbout = onAbout,
        onPageChange = onPageChange,
    )
}
