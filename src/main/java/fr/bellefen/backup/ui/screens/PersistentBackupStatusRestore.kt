/*
 * Reduces stored manual-session state and the last worker outcome to one home-screen status. It
 * checks in a fixed order: an active manual session, then whether anything was ever backed up,
 * then a completion report not older than the last worker run, then the worker's technical status.
 * Java callers see this function on PersistentBackupStatusKt instead of the default class name
 * derived from this file's name.
 */
@file:JvmName("PersistentBackupStatusKt")

package fr.bellefen.backup.ui.screens

import fr.bellefen.backup.BackupCompletionStatus
import fr.bellefen.backup.BackupTechnicalStatus
import fr.bellefen.backup.ManualBackupRunState

/**
 * Minimal device-local source for the ACCUEIL backup status cards.
 *
 * The manual session wins over old worker results, and a newer worker run must not
 * make the UI continue showing an older completion report.
 */
internal fun restorePersistentBackupStatus(
    activeSessionId: String?,
    manualRunState: ManualBackupRunState,
    completionStatus: BackupCompletionStatus?,
    technicalStatus: BackupTechnicalStatus?,
    lastBackupTime: Long,
    lastWorkerTime: Long,
    hasReport: Boolean,
): PersistentBackupStatus {
    // Counts these four run states as in progress only while a session id is present; with a null
    // id they fall through to the later checks.
    if (activeSessionId != null && manualRunState in setOf(
            ManualBackupRunState.ENQUEUED,
            ManualBackupRunState.RUNNING,
            ManualBackupRunState.STOP_REQUESTED,
            ManualBackupRunState.RESUMING,
        )
    ) {
        return PersistentBackupStatus.IN_PROGRESS
    }
    if (activeSessionId != null && manualRunState == ManualBackupRunState.PAUSED_BY_USER) {
        return PersistentBackupStatus.PARTIAL
    }
    // With no backup time (zero or negative) and no report, returns before any completion or
    // technical status is looked at.
    if (lastBackupTime <= 0 && !hasReport) {
        return PersistentBackupStatus.NEVER_BACKED_UP
    }

    // Keeps the completion status only if the worker has not run since the last success. For
    // example, worker time 200 and backup time 150 drop it, while equal times keep it.
    val completionStatusBelongsToLastSuccess = completionStatus.takeIf {
        lastWorkerTime <= lastBackupTime
    }
    // A null completionStatus also falls through to the technical status.
    if (completionStatusBelongsToLastSuccess != null) {
        return when (completionStatusBelongsToLastSuccess) {
            BackupCompletionStatus.SUCCESS_REPORT_SAVED,
            BackupCompletionStatus.SUCCESS_REPORT_NOT_SAVED,
            -> PersistentBackupStatus.UP_TO_DATE

            BackupCompletionStatus.PARTIAL_SUCCESS -> PersistentBackupStatus.PARTIAL
            BackupCompletionStatus.FAILED -> PersistentBackupStatus.ERROR
        }
    }
    return when (technicalStatus) {
        // Reports never backed up even when hasReport is true.
        null -> PersistentBackupStatus.NEVER_BACKED_UP
        BackupTechnicalStatus.SUCCESS -> if (lastBackupTime > 0) {
            // Without a usable completion report, success only counts once a backup time is recorded.
            PersistentBackupStatus.UP_TO_DATE
        } else {
            PersistentBackupStatus.NEVER_BACKED_UP
        }
        BackupTechnicalStatus.PARTIAL_SUCCESS -> PersistentBackupStatus.PARTIAL
        // Shows these worker outcomes as in progress, not as error.
        BackupTechnicalStatus.BUSY,
        BackupTechnicalStatus.RETRYABLE_ERROR,
        -> PersistentBackupStatus.IN_PROGRESS
        // Shows destination, permission and fatal failures all as error.
        BackupTechnicalStatus.DESTINATION_UNAVAILABLE,
        BackupTechnicalStatus.PERMISSION_ERROR,
        BackupTechnicalStatus.FATAL_ERROR,
        -> PersistentBackupStatus.ERROR
    }
}
