/*
 * Runs a manual backup as an Android job: on start it posts a progress notification, marks the run
 * state RUNNING and launches the copy on an IO coroutine, returning true so the job stays alive.
 * Destination, content flags and document list come from the job extras, and each exception
 * becomes a technical status with a French report. Progress ticks and the final outcome go to one
 * shared preferences file; the outcome's directive picks both the stored run state and whether a
 * reschedule is requested. A system stop cancels the coroutine and resets the state to ENQUEUED.
 */
package fr.bellefen.backup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ManualBackupJobService : JobService() {

    companion object {
        const val JOB_ID = 12013
        private const val NOTIFICATION_ID = 12013
        private const val NOTIFICATION_CHANNEL_ID = "techniphone_uidt_progress"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; only onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the latest launched backup so onStopJob can cancel it.
     */
    private var runningJob: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Below API 34 false is returned, so nothing runs and no state is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        createNotificationChannel(); setNotification(params, NOTIFICATION_ID, buildNotification(BackupProgress(0, 0L)), JobService.JOB_END_NOTIFICATION_POLICY_REMOVE)
        saveRunState(ManualBackupRunState.RUNNING)
        // shouldContinue turns false once this coroutine is cancelled; jobFinished asks for a
        // reschedule only when the directive is RETRY.
        runningJob = serviceScope.launch { val job = coroutineContext[Job]; val outcome = runBackup(params, { job != null && job.isActive }); val directive = workerCompletionDirective(outcome.status); saveOutcome(outcome, directive); jobFinished(params, directive == WorkerCompletionDirective.RETRY) }
        return true
    }

    /**
     * Returning true asks the system to reschedule, matching the ENQUEUED state.
     */
    override fun onStopJob(params: JobParameters): Boolean { runningJob?.cancel(); saveRunState(ManualBackupRunState.ENQUEUED); return true }
    override fun onDestroy() { serviceScope.cancel(); super.onDestroy() }

    /**
     * CancellationException is rethrown first so the generic Exception branch never turns a
     * cancellation into RETRYABLE_ERROR; non-Exception throwables are not caught.
     */
    private fun runBackup(params: JobParameters, shouldContinue: () -> Boolean): JobOutcome = try {
        val extras = params.extras
        // This return leaves runBackup itself with DESTINATION_UNAVAILABLE, before the repository
        // is created.
        val destinationUri = extras.getString("backup_destination_uri") ?: return JobOutcome(BackupTechnicalStatus.DESTINATION_UNAVAILABLE, "La sauvegarde manuelle ne peut pas démarrer : destination absente.")
        // Each include flag defaults to true when its extra is absent, and a missing document list
        // becomes empty.
        val result = LocalBackupRepository(applicationContext).runLocalBackup(
            destinationTreeUri = Uri.parse(destinationUri),
            includePhotos = extras.getBoolean("manual_include_photos", true),
            includeVideos = extras.getBoolean("manual_include_videos", true),
            includeContacts = extras.getBoolean("manual_include_contacts", true),
            selectedDocumentUris = (extras.getStringArray("manual_document_uris") ?: emptyArray()).map(Uri::parse),
            onProgress = ::updateProgress,
            shouldContinue = shouldContinue
        )
        JobOutcome(result.technicalStatus, result.report)
    } catch (error: CancellationException) { throw error } catch (error: SecurityException) { JobOutcome(BackupTechnicalStatus.PERMISSION_ERROR, "La sauvegarde a été bloquée par une autorisation Android.") }
    catch (error: IllegalArgumentException) { JobOutcome(BackupTechnicalStatus.FATAL_ERROR, "La configuration de la sauvegarde manuelle n'est pas valide.") }
    catch (error: Exception) { JobOutcome(BackupTechnicalStatus.RETRYABLE_ERROR, "La sauvegarde a été interrompue par une erreur temporaire.") }

    private fun updateProgress(progress: BackupProgress) {
        // Each progress tick also rewrites the state as RUNNING, which repairs a state overwritten
        // while the copy continues; a stop, pause or cancellation the user asked for is kept.
        getSharedPreferences("techniphone_backup_state", MODE_PRIVATE).edit().putInt("progress_processed_files", progress.processedFiles).putLong("progress_copied_bytes", progress.copiedBytes).apply()
        // With no stored session, only the counters and the notification are updated.
        ManualBackupSessionStore(this).run { readSession()?.let { markRunning(it.sessionId) } }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification(progress))
    }

    private fun saveOutcome(outcome: JobOutcome, directive: WorkerCompletionDirective) {
        // Any directive other than RETRY stores FINISHED; success or failure is kept only in the
        // technical status.
        val nextState = if (directive == WorkerCompletionDirective.RETRY) ManualBackupRunState.ENQUEUED else ManualBackupRunState.FINISHED
        getSharedPreferences("techniphone_backup_state", MODE_PRIVATE).edit().putString("last_worker_technical_status", outcome.status.name).putString("last_worker_report", outcome.report).putString("manual_backup_run_state", nextState.name).putLong("last_auto_check_time", System.currentTimeMillis()).apply()
    }

    private fun saveRunState(state: ManualBackupRunState) = getSharedPreferences("techniphone_backup_state", MODE_PRIVATE).edit().putString("manual_backup_run_state", state.name).apply()
    private fun createNotificationChannel() { val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager; manager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_ID, "Sauvegarde en cours", NotificationManager.IMPORTANCE_LOW)) }
    private fun buildNotification(progress: BackupProgress): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every rebuilt
        // notification.
        val contentIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // For example, 3 files and 0 bytes still show the counts, while 0 files and 0 bytes show
        // the preparation text; the bar stays indeterminate because no total is passed.
        val text = if (progress.copiedBytes > 0L || progress.processedFiles > 0) "${progress.processedFiles} fichier(s), ${DefaultBackupFilePreparer().formatFileSize(progress.copiedBytes)} transférés" else "Préparation de la sauvegarde"
        return Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("TechniphoneBackup").setContentText(text).setContentIntent(contentIntent).setCategory(Notification.CATEGORY_PROGRESS).setOngoing(true).setOnlyAlertOnce(true).setProgress(0, 0, true).build()
    }

    /**
     * Pairs the technical status with the user-facing report that saveOutcome stores.
     */
    private data class JobOutcome(val status: BackupTechnicalStatus, val report: String)
}
