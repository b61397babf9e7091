package fr.bellefen.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

private class HomeScreenBackupCollector(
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
     * The list of work items is not read; any emission reloads the auto-backup flag and the backup
     * summary from preferences.
     */
    override suspend fun emit(list: List<WorkInfo>) {
        // A missing preference reads as disabled.
        autoBackupEnabled.value = prefs.getBoolean("auto_backup_enabled", false)
        refreshBackupSummary(context, prefs, lastBackupText, lastBackupTimeText, lastBackupTimestamp, lastCompletionStatus, lastKnownTechnicalStatus, lastWorkerTimestamp, reportText)
    }
}
