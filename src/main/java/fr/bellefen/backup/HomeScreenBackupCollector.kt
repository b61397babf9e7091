/*
 * Mirrors stored backup results into Compose state each time the observed WorkManager job list
 * emits. The collector never reads the WorkInfo list. An emission only triggers a fresh read of
 * the auto-backup flag and then of the stored summary from SharedPreferences. refreshBackupSummary
 * fills the local backup fields from LocalBackupRepository keys and the worker fields from
 * BackupWorker keys. The UI therefore shows what was persisted, not what the job list reports.
 */
package fr.bellefen.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenBackupCollector(
    private val prefs: SharedPreferences,
    private val autoBackupEnabled: MutableState<Boolean>,
    private val context: Context,
    private val lastBackupText: MutableState<String>,
    private val lastBackupTimeText: MutableState<String>,
    private val lastBackupTimestamp: MutableLongState,
    private val lastCompletionStatus: MutableState<BackupCompletionStatus>,
    private val lastKnownTechnicalStatus: MutableState<BackupTechnicalStatus>,
    private val lastWorkerTimestamp: MutableLongState,
    private val reportText: MutableState<String>,
) : FlowCollector<List<WorkInfo>> {

    /**
     * The list argument is ignored, so any emission, including an empty list, causes a full
     * reload.
     */
    override suspend fun emit(list: List<WorkInfo>) {
        autoBackupEnabled.value = prefs.getBoolean("auto_backup_enabled", false)
        refreshBackupSummary(context, prefs, lastBackupText, lastBackupTimeText, lastBackupTimestamp, lastCompletionStatus, lastKnownTechnicalStatus, lastWorkerTimestamp, reportText)
    }
}

/**
 * Reloads the last local backup (report, time, completion) and the last worker run (status, report,
 * time) from preferences; a missing or unknown status leaves its state unchanged.
 */
internal fun refreshBackupSummary(
    context: Context,
    prefs: SharedPreferences,
    lastBackupText: MutableState<String>,
    lastBackupTimeText: MutableState<String>,
    lastBackupTimestamp: MutableLongState,
    lastCompletionStatus: MutableState<BackupCompletionStatus>,
    lastKnownTechnicalStatus: MutableState<BackupTechnicalStatus>,
    lastWorkerTimestamp: MutableLongState,
    reportText: MutableState<String>,
) {
    // A value of 0 means no backup was recorded. It is still stored in the timestamp state, and it
    // yields an empty time text below rather than a formatted epoch date.
    val backupTime = prefs.getLong(LocalBackupRepository.KEY_LAST_LOCAL_BACKUP_TIME, 0L)
    lastBackupTimestamp.longValue = backupTime
    lastBackupText.value = prefs.getString(LocalBackupRepository.KEY_LAST_LOCAL_BACKUP_REPORT, null).orEmpty()
    lastBackupTimeText.value = if (backupTime > 0L) DefaultBackupFilePreparer().formatReportDate(backupTime) else ""
    // Matching on the enum name means a stored name that is not a current entry is ignored rather
    // than throwing, as valueOf would.
    prefs.getString(LocalBackupRepository.KEY_LAST_LOCAL_BACKUP_COMPLETION_STATUS, null)
        ?.let { name -> BackupCompletionStatus.entries.firstOrNull { it.name == name } }
        ?.let { lastCompletionStatus.value = it }
    prefs.getString(BackupWorker.KEY_LAST_WORKER_STATUS, null)
        ?.let { name -> BackupTechnicalStatus.entries.firstOrNull { it.name == name } }
        ?.let { lastKnownTechnicalStatus.value = it }
    // Unlike the two statuses, the worker time and report are overwritten on every call. They fall
    // back to 0 and empty text when absent.
    lastWorkerTimestamp.longValue = prefs.getLong(BackupWorker.KEY_LAST_AUTO_CHECK_TIME, 0L)
    reportText.value = prefs.getString(BackupWorker.KEY_LAST_WORKER_REPORT, null).orEmpty()
}
