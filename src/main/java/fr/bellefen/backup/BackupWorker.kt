/*
 * Runs one background backup job in one of three modes taken from its input data: detection only,
 * automatic backup or manual backup. Each run that reaches the copy stage first scans photos,
 * videos and contacts against checkpoints stored in the PREFS_NAME preferences, then saves the new
 * checkpoints and counts. Depending on the mode, it then either stops or copies data to a
 * destination tree URI through LocalBackupRepository. Most paths end in finishWorker, which writes
 * the report, the status and, for manual runs, the run state into those same preferences, and maps
 * the status to a WorkManager result. Manual runs also check ManualBackupSessionStore for stop
 * requests at three points: before moving to the foreground, during the copy through
 * shouldContinue, and after a copy interruption. The finally block in doWork runs last, so its
 * ENQUEUED write replaces any run state written earlier.
 */
package fr.bellefen.backup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager builds this worker from the enqueued request. Apart from the default detector, no
 * state is kept in fields: everything that must outlive a run goes into the PREFS_NAME preferences
 * or the output Data.
 */
class BackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Detector with no photo source exclusion. runDetectionAndSaveState uses it when no
     * destination URI is known or when building the exclusion fails.
     */
    private val dataDetector: AndroidBackupDataDetector = AndroidDeviceDataDetector(appContext)

    /**
     * Turns every exception into a status report through finishWorkerException. Order matters:
     * Kotlin takes the first matching catch, so each specific type must come before the final
     * catch of Exception, or it would be reported as RETRYABLE_ERROR.
     */
    override suspend fun doWork(): Result {
        return try {
            runWorker()
        } catch (canceled: CancellationException) {
            // Rethrown so cancellation still reaches WorkManager and coroutines; without this, the
            // final catch of Exception would record a stop as a temporary error.
            throw canceled
        } catch (interrupted: BackupCopyInterruptedException) {
            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sessionStore = ManualBackupSessionStore(applicationContext)
            // orEmpty keeps the lookup non-null when the input carries no session id.
            val sessionId = inputData.getString(KEY_MANUAL_BACKUP_SESSION_ID).orEmpty()

            // An interruption that follows a user stop request counts as a pause and ends in
            // success. Any other interruption is reported as retryable.
            if (sessionStore.isStopRequested(sessionId)) {
                finishPausedManualBackup(prefs, sessionStore, sessionId)
            } else {
                finishWorkerException(BackupTechnicalStatus.RETRYABLE_ERROR, interrupted)
            }
        } catch (security: SecurityException) {
            finishWorkerException(BackupTechnicalStatus.PERMISSION_ERROR, security)
        } catch (config: IllegalArgumentException) {
            // IllegalArgumentException is treated as a configuration fault and reported as
            // FATAL_ERROR, not retried.
            finishWorkerException(BackupTechnicalStatus.FATAL_ERROR, config)
        } catch (temporary: Exception) {
            finishWorkerException(BackupTechnicalStatus.RETRYABLE_ERROR, temporary)
        } finally {
            // Runs after every outcome, including the rethrown cancellation. It therefore comes
            // after any run state that finishWorker or finishPausedManualBackup wrote.
            markEnqueuedIfStopped()
        }
    }

    private suspend fun runWorker(): Result {
        val context = applicationContext
        val sessionStore = ManualBackupSessionStore(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A request with no mode in its input data behaves as an automatic backup.
        val workerMode = inputData.getString(KEY_WORKER_MODE) ?: WORKER_MODE_AUTO_BACKUP

        if (workerMode == WORKER_MODE_AUTO_BACKUP) {
            // The pause check uses the destination saved in preferences, not one from input data,
            // because automatic runs take their settings from preferences.
            val automaticDestination = prefs.getString(KEY_BACKUP_DESTINATION_URI, null)
            if (!automaticDestination.isNullOrBlank() &&
                sessionStore.isPausedForDestination(Uri.parse(automaticDestination))
            ) {
                // Returns before detection, so the checkpoints stay where they were while a paused
                // manual backup on the same destination waits to be resumed.
                return finishAutomaticBackupBlockedByPause(prefs)
            }
        }

        if (workerMode == WORKER_MODE_MANUAL_BACKUP) {
            val sessionId = inputData.getString(KEY_MANUAL_BACKUP_SESSION_ID).orEmpty()
            // Ends with no report or run-state write when the session state counts as cancelled
            // under isCancellationState.
            if (isCancellationState(sessionStore.state())) return Result.success()
            if (sessionStore.isStopRequested(sessionId)) {
                return finishPausedManualBackup(prefs, sessionStore, sessionId)
            }
            // The worker enters the foreground before any scan or copy. The zero progress here
            // makes buildProgressNotification show the preparation text.
            setForeground(createForegroundInfo(BackupProgress(processedFiles = 0, copiedBytes = 0L)))
            // The user may have asked to stop while the worker was moving to the foreground.
            if (!sessionStore.markRunning(sessionId) && sessionStore.isStopRequested(sessionId)) {
                // Stopping here still calls markPaused, the same as a stop request found before
                // the foreground step.
                return finishPausedManualBackup(prefs, sessionStore, sessionId)
            }
        }

        // Detection runs in every mode that gets this far, and it saves its checkpoints even when
        // no copy follows, for example when automatic backup is disabled.
        val detectionReport = runDetectionAndSaveState(context, prefs)

        // Detection-only runs always finish with SUCCESS and never copy anything.
        if (workerMode == WORKER_MODE_DETECTION_ONLY) {
            return finishWorker(
                prefs = prefs,
                status = BackupTechnicalStatus.SUCCESS,
                report = """
                        Mode :
                        Test de détection uniquement.

                        $detectionReport

                        État :
                        Aucune copie locale lancée.
                    """.trimIndent()
            )
        }

        if (workerMode == WORKER_MODE_MANUAL_BACKUP) {
            // Manual runs take their destination and selections from input data rather than from
            // the automatic-backup preferences.
            return runManualBackup(
                context = context,
                prefs = prefs,
                detectionReport = detectionReport
            )
        }

        // Enabled and consent default to false, so preferences with no saved settings stop at the
        // "Désactivée" branch below.
        val autoBackupEnabled = prefs.getBoolean(KEY_AUTO_BACKUP_ENABLED, false)
        val autoClientConsent = prefs.getBoolean(KEY_AUTO_BACKUP_CLIENT_CONSENT, false)
        val destinationUri = prefs.getString(KEY_BACKUP_DESTINATION_URI, null)

        // The checks run in a fixed order: enabled, then consent, then destination. Disabled is a
        // SUCCESS, missing consent is a FATAL_ERROR and a missing destination is
        // DESTINATION_UNAVAILABLE.
        if (!autoBackupEnabled) {
            return finishWorker(
                prefs = prefs,
                status = BackupTechnicalStatus.SUCCESS,
                report = """
                        $detectionReport

                        Sauvegarde automatique :
                        Désactivée.

                        État :
                        Aucune copie locale lancée.
                    """.trimIndent()
            )
        }

        if (!autoClientConsent) {
            return finishWorker(
                prefs = prefs,
                status = BackupTechnicalStatus.FATAL_ERROR,
                report = """
                        $detectionReport

                        Sauvegarde automatique :
                        Bloquée.

                        Cause :
                        Accord client automatique non enregistré.

                        État :
                        Aucune copie locale lancée.
                    """.trimIndent()
            )
        }

        if (destinationUri.isNullOrBlank()) {
            return finishWorker(
                prefs = prefs,
                status = BackupTechnicalStatus.DESTINATION_UNAVAILABLE,
                report = """
                        $detectionReport

                        Sauvegarde automatique :
                        Bloquée.

                        Cause :
                        Aucun dossier de destination choisi.

                        Action :
                        Ouvrir l’application et choisir une destination de sauvegarde.

                        État :
                        Aucune copie locale lancée.
                    """.trimIndent()
            )
        }

        // Unlike enabled and consent, the content flags default to true, so an enabled backup
        // copies all three kinds unless one is turned off.
        val autoIncludePhotos = prefs.getBoolean(KEY_AUTO_INCLUDE_PHOTOS, true)
        val autoIncludeVideos = prefs.getBoolean(KEY_AUTO_INCLUDE_VIDEOS, true)
        val autoIncludeContacts = prefs.getBoolean(KEY_AUTO_INCLUDE_CONTACTS, true)

        // The copy runs on the IO dispatcher. Automatic runs never include documents, pass no
        // progress callback and stop only on a system stop, with no session-store check.
        val localBackupResult = withContext(Dispatchers.IO) {
            val localBackupRepository = LocalBackupRepository(context)
            localBackupRepository.runLocalBackup(
                destinationTreeUri = Uri.parse(destinationUri),
                includePhotos = autoIncludePhotos,
                includeVideos = autoIncludeVideos,
                includeContacts = autoIncludeContacts,
                includeDocuments = false,
                selectedDocumentUris = emptyList(),
                shouldContinue = { !isStopped }
            )
        }

        val localCopySummary = buildLocalCopySummary(localBackupResult)
        // The copy's own status is passed through, so the WorkManager result follows whatever the
        // repository reported.
        return finishWorker(
            prefs = prefs,
            status = localBackupResult.technicalStatus,
            report = """
                    ${workerStatusTitle(localBackupResult.technicalStatus)}

                    $detectionReport

                    $localCopySummary

                    Important :
                    Les documents locaux manuels ne sont pas copiés automatiquement dans cette version.
                """.trimIndent()
        )
    }

    // A manual backup stopped by the system goes back to the queued state.
    private fun markEnqueuedIfStopped() {
        // Checks the mode from input data, so detection-only and automatic runs never change the
        // manual run state.
        if (isStopped && inputData.getString(KEY_WORKER_MODE) == WORKER_MODE_MANUAL_BACKUP) {
            applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MANUAL_BACKUP_RUN_STATE, ManualBackupRunState.ENQUEUED.name)
                .apply()
        }
    }

    private suspend fun runManualBackup(
        context: Context,
        prefs: SharedPreferences,
        detectionReport: String
    ): Result {
        // Detection has already run and saved checkpoints before this check can end the run.
        val destinationUri = inputData.getString(KEY_BACKUP_DESTINATION_URI)
        if (destinationUri.isNullOrBlank()) {
            return finishWorker(
                prefs = prefs,
                status = BackupTechnicalStatus.DESTINATION_UNAVAILABLE,
                report = "La sauvegarde manuelle ne peut pas démarrer : aucune destination valide."
            )
        }

        // A missing array becomes an empty list. Each string is parsed as is, with no validation
        // here.
        val documentUris = inputData.getStringArray(KEY_MANUAL_DOCUMENT_URIS)
            .orEmpty()
            .map { Uri.parse(it) }

        // Without an explicit documents flag, documents are included only when URIs were given.
        // For example, two URIs and no flag give true; no URIs and no flag give false.
        val localBackupResult = withContext(Dispatchers.IO) {
            val sessionId = inputData.getString(KEY_MANUAL_BACKUP_SESSION_ID).orEmpty()
            val sessionStore = ManualBackupSessionStore(context)
            val localBackupRepository = LocalBackupRepository(context)
            localBackupRepository.runLocalBackup(
                destinationTreeUri = Uri.parse(destinationUri),
                includePhotos = inputData.getBoolean(KEY_MANUAL_INCLUDE_PHOTOS, true),
                includeVideos = inputData.getBoolean(KEY_MANUAL_INCLUDE_VIDEOS, true),
                includeContacts = inputData.getBoolean(KEY_MANUAL_INCLUDE_CONTACTS, true),
                includeDocuments = inputData.getBoolean(KEY_MANUAL_INCLUDE_DOCUMENTS, documentUris.isNotEmpty()),
                selectedDocumentUris = documentUris,
                onProgress = ::updateWorkerProgress,
                shouldContinue = { !isStopped && !sessionStore.isStopRequested(sessionId) },
                manualSessionId = sessionId
            )
        }
        // Both SUCCESS and PARTIAL_SUCCESS count as succeeded. Every other status, including BUSY,
        // is recorded as not succeeded.
        ManualBackupSessionStore(context).markCompleted(
            sessionId = inputData.getString(KEY_MANUAL_BACKUP_SESSION_ID).orEmpty(),
            succeeded = localBackupResult.technicalStatus == BackupTechnicalStatus.SUCCESS ||
                localBackupResult.technicalStatus == BackupTechnicalStatus.PARTIAL_SUCCESS
        )

        // Passing the result lets the output Data carry the copied, skipped and error counts.
        return finishWorker(
            prefs = prefs,
            status = localBackupResult.technicalStatus,
            report = """
                ${workerStatusTitle(localBackupResult.technicalStatus)}

                $detectionReport

                ${buildLocalCopySummary(localBackupResult)}
            """.trimIndent(),
            result = localBackupResult
        )
    }

    /**
     * Progress callback for manual copies, run from inside the IO block. Each call stores the
     * counts in preferences, marks the session as running, publishes WorkManager progress and
     * replaces the notification.
     */
    private fun updateWorkerProgress(progress: BackupProgress) {
        applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PROGRESS_PROCESSED_FILES, progress.processedFiles)
            .putLong(KEY_PROGRESS_COPIED_BYTES, progress.copiedBytes)
            .apply()
        // Called on every update; the returned value is ignored here, unlike in runWorker.
        ManualBackupSessionStore(applicationContext).markRunning(inputData.getString(KEY_MANUAL_BACKUP_SESSION_ID).orEmpty())
        setProgressAsync(
            Data.Builder()
                .putInt(KEY_PROGRESS_PROCESSED_FILES, progress.processedFiles)
                .putLong(KEY_PROGRESS_COPIED_BYTES, progress.copiedBytes)
                .build()
        )
        // Uses the same id as the ForegroundInfo, so the foreground notification is replaced in
        // place rather than a second one appearing.
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, buildProgressNotification(progress))
    }

    /**
     * From Android Q on, the data-sync foreground service type is given; older versions use the
     * two-argument constructor.
     */
    private fun createForegroundInfo(progress: BackupProgress): ForegroundInfo {
        createNotificationChannel()
        val notification = buildProgressNotification(progress)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                FOREGROUND_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Called each time the worker enters the foreground. On Android, creating a channel that
     * already exists with the same id does not create a duplicate.
     */
    private fun createNotificationChannel() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(
                FOREGROUND_CHANNEL_ID,
                "Sauvegarde en cours",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    /**
     * The tap opens MainActivity. FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent
     * across updates.
     */
    private fun buildProgressNotification(progress: BackupProgress): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        val openApp = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Preparation text shows only when both counts are zero. For example, 3 files and 0 bytes
        // already show the count text.
        val contentText = if (progress.copiedBytes <= 0L && progress.processedFiles <= 0) {
            "Préparation de la sauvegarde"
        } else {
            "${progress.processedFiles} fichier(s), ${DefaultBackupFilePreparer().formatFileSize(progress.copiedBytes)} transférés"
        }
        return Notification.Builder(applicationContext, FOREGROUND_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("TechniphoneBackup")
            .setContentText(contentText)
            .setContentIntent(openApp)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()
    }

    private fun runDetectionAndSaveState(
        context: Context,
        prefs: android.content.SharedPreferences
    ): String {
        // The destination from input data wins over the saved one, so a manual run checks its own
        // target even when preferences hold another.
        val destinationUri = inputData.getString(KEY_BACKUP_DESTINATION_URI) ?: prefs.getString(KEY_BACKUP_DESTINATION_URI, null)
        // Files already written to the destination are kept out of the photo scan.
        val detector = destinationUri
            ?.let { uri -> runCatching { LocalBackupDestination(context, Uri.parse(uri)).photoSourceExclusion() }.getOrNull() }
            ?.let { exclusion -> AndroidDeviceDataDetector(context, photoSourceExclusion = exclusion) }
            ?: dataDetector

        // Zero checkpoints and totals on a first run hand the detectors a start from nothing.
        val lastPhotoId = prefs.getLong(KEY_LAST_PHOTO_ID, 0L)
        val lastVideoId = prefs.getLong(KEY_LAST_VIDEO_ID, 0L)
        val lastContactUpdateTime = prefs.getLong(KEY_LAST_CONTACT_UPDATE_TIME, 0L)
        val cachedPhotoTotal = prefs.getInt(KEY_TOTAL_PHOTO_COUNT, 0)
        val cachedVideoTotal = prefs.getInt(KEY_TOTAL_VIDEO_COUNT, 0)
        val cachedContactTotal = prefs.getInt(KEY_TOTAL_CONTACT_COUNT, 0)

        val photoDetection = detectNewPhotos(detector, context, lastPhotoId, cachedPhotoTotal)
        val videoDetection = detectNewVideos(detector, context, lastVideoId, cachedVideoTotal)
        val contactDetection = detectModifiedContacts(
            detector,
            context,
            lastContactUpdateTime,
            cachedContactTotal
        )

        // The next media checkpoint comes from mediaCheckpointAfterScan, which also receives the
        // access level, so photos and videos may move differently from contacts.
        val nextPhotoId = mediaCheckpointAfterScan(
            photoDetection.accessLevel,
            lastPhotoId,
            photoDetection.highestId
        )
        val nextVideoId = mediaCheckpointAfterScan(
            videoDetection.accessLevel,
            lastVideoId,
            videoDetection.highestId
        )
        // maxOf keeps the contact checkpoint from moving back. For example, last 1000 and highest
        // 0 leave it at 1000.
        val nextContactUpdateTime = maxOf(
            lastContactUpdateTime,
            contactDetection.highestUpdateTime
        )
        // Taken once, so the saved check time and the report heading show the same instant.
        val checkTime = System.currentTimeMillis()

        // A single editor saves all checkpoints and counts together with apply.
        prefs.edit()
            .putLong(KEY_LAST_AUTO_CHECK_TIME, checkTime)
            .putLong(KEY_LAST_PHOTO_ID, nextPhotoId)
            .putLong(KEY_LAST_VIDEO_ID, nextVideoId)
            .putLong(KEY_LAST_CONTACT_UPDATE_TIME, nextContactUpdateTime)
            .putInt(KEY_LAST_NEW_PHOTO_COUNT, photoDetection.newCount)
            .putInt(KEY_LAST_NEW_VIDEO_COUNT, videoDetection.newCount)
            .putInt(KEY_LAST_MODIFIED_CONTACT_COUNT, contactDetection.modifiedCount)
            .putInt(KEY_TOTAL_PHOTO_COUNT, photoDetection.totalCount)
            .putInt(KEY_TOTAL_VIDEO_COUNT, videoDetection.totalCount)
            .putInt(KEY_TOTAL_CONTACT_COUNT, contactDetection.totalCount)
            .apply()

        // The report shows the new checkpoints that were just saved, not the values read at the
        // start.
        return buildDetectionReport(
            photoResult = photoDetection,
            videoResult = videoDetection,
            contactResult = contactDetection,
            lastPhotoId = nextPhotoId,
            lastVideoId = nextVideoId,
            lastContactUpdateTime = nextContactUpdateTime,
            checkTime = checkTime
        )
    }

    private fun detectNewPhotos(
        detector: AndroidBackupDataDetector,
        context: Context,
        lastKnownId: Long,
        previousTotalCount: Int
    ): MediaDetectionResult {
        // Copies the detector's incremental result field by field into this worker's own result
        // type.
        val incremental = detector.detectNewPhotosIncremental(lastKnownId, previousTotalCount)
        return MediaDetectionResult(
            totalCount = incremental.totalCount,
            newCount = incremental.newCount,
            highestId = incremental.highestId,
            accessLevel = incremental.accessLevel
        )
    }

    private fun detectNewVideos(
        detector: AndroidBackupDataDetector,
        context: Context,
        lastKnownId: Long,
        previousTotalCount: Int
    ): MediaDetectionResult {
        val incremental = detector.detectNewVideosIncremental(lastKnownId, previousTotalCount)
        return MediaDetectionResult(
            totalCount = incremental.totalCount,
            newCount = incremental.newCount,
            highestId = incremental.highestId,
            accessLevel = incremental.accessLevel
        )
    }

    private fun detectModifiedContacts(
        detector: AndroidBackupDataDetector,
        context: Context,
        lastKnownUpdateTime: Long,
        previousTotalCount: Int
    ): ContactDetectionResult {
        // Same mapping as for media, with the modification time in place of an id.
        val incremental = detector.detectModifiedContactsIncremental(
            lastKnownUpdateTime,
            previousTotalCount
        )
        return ContactDetectionResult(
            totalCount = incremental.totalCount,
            modifiedCount = incremental.modifiedCount,
            highestUpdateTime = incremental.highestUpdateTime,
            permissionGranted = incremental.permissionGranted
        )
    }

    private fun finishWorker(
        prefs: android.content.SharedPreferences,
        status: BackupTechnicalStatus,
        report: String,
        result: LocalBackupRepository.LocalBackupResult? = null
    ): Result {
        // Only workerCompletionDirective decides between success, retry and failure. The status
        // itself is always saved by name.
        val directive = workerCompletionDirective(status)
        val editor = prefs.edit()
            .putLong(KEY_LAST_AUTO_CHECK_TIME, System.currentTimeMillis())
            .putString(KEY_LAST_WORKER_REPORT, report)
            .putString(KEY_LAST_WORKER_STATUS, status.name)
        if (inputData.getString(KEY_WORKER_MODE) == WORKER_MODE_MANUAL_BACKUP) {
            editor.putString(
                KEY_MANUAL_BACKUP_RUN_STATE,
                when {
                    // The SUCCESS directive is checked first. Failing that, BUSY returns the
                    // manual run to ENQUEUED so it can run again, and any other status marks it
                    // FAILED.
                    directive == WorkerCompletionDirective.SUCCESS -> ManualBackupRunState.SUCCESS.name
                    status == BackupTechnicalStatus.BUSY -> ManualBackupRunState.ENQUEUED.name
                    else -> ManualBackupRunState.FAILED.name
                }
            )
        }
        editor.apply()

        val output = Data.Builder()
            .putString(KEY_OUTPUT_TECHNICAL_STATUS, status.name)
            // The run's counts travel with its status, for the result screen.
            .putInt(KEY_OUTPUT_COPIED_FILES, result?.copiedFiles ?: 0)
            .putInt(KEY_OUTPUT_SKIPPED_FILES, result?.skippedFiles ?: 0)
            .putInt(KEY_OUTPUT_ERROR_COUNT, result?.errorCount ?: 0)
            .build()

        return when (directive) {
            WorkerCompletionDirective.SUCCESS -> Result.success(output)
            // A retry carries no output Data, so the status and counts reach readers only through
            // preferences.
            WorkerCompletionDirective.RETRY -> Result.retry()
            WorkerCompletionDirective.FAILURE -> Result.failure(output)
        }
    }

    /**
     * Writes a literal run-state string rather than a ManualBackupRunState name. It does not
     * update the status or check time, so those keep the previous run's values.
     */
    private fun finishPausedManualBackup(
        prefs: SharedPreferences,
        sessionStore: ManualBackupSessionStore,
        sessionId: String
    ): Result {
        sessionStore.markPaused(sessionId)
        prefs.edit()
            .putString(
                KEY_LAST_WORKER_REPORT,
                "Sauvegarde arrêtée par l'utilisateur. Les fichiers déjà validés sont conservés."
            )
            .putString(KEY_MANUAL_BACKUP_RUN_STATE, "PAUSED_BY_USER")
            .apply()
        // Success keeps WorkManager from retrying; any resumption depends on the paused state
        // recorded in the session store.
        return Result.success()
    }

    /**
     * The run is reported as BUSY but returns success, so WorkManager does not retry it. It
     * bypasses finishWorker and so writes no manual run state.
     */
    private fun finishAutomaticBackupBlockedByPause(
        prefs: SharedPreferences
    ): Result {
        val status = BackupTechnicalStatus.BUSY
        prefs.edit()
            .putLong(KEY_LAST_AUTO_CHECK_TIME, System.currentTimeMillis())
            .putString(
                KEY_LAST_WORKER_REPORT,
                "Sauvegarde automatique suspendue : une sauvegarde arrêtée par l'utilisateur attend une reprise explicite."
            )
            .putString(KEY_LAST_WORKER_STATUS, status.name)
            .apply()

        return Result.success(
            Data.Builder()
                .putString(KEY_OUTPUT_TECHNICAL_STATUS, status.name)
                .build()
        )
    }

    private fun finishWorkerException(
        status: BackupTechnicalStatus,
        exception: Exception
    ): Result {
        // PERMISSION_ERROR and FATAL_ERROR get their own text. Every other status, which from
        // doWork means RETRYABLE_ERROR, gets the temporary-error text.
        val report = when (status) {
            BackupTechnicalStatus.PERMISSION_ERROR -> """
                Sauvegarde automatique bloquée par une autorisation Android.

                Message :
                ${exception.message ?: "autorisation refusée"}

                Action :
                Ouvrir l'application et vérifier les autorisations.
            """.trimIndent()

            BackupTechnicalStatus.FATAL_ERROR -> """
                La sauvegarde automatique ne peut pas continuer.

                Message :
                ${exception.message ?: "erreur de configuration"}

                Action :
                Ouvrir l'application et vérifier la configuration.
            """.trimIndent()

            else -> """
                Erreur temporaire pendant la sauvegarde automatique.

                Message :
                ${exception.message ?: "erreur inconnue"}

                État :
                Android réessaiera automatiquement.
            """.trimIndent()
        }
        // No copy result is passed, so the output counts are all zero.
        return finishWorker(
            prefs = applicationContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            ),
            status = status,
            report = report
        )
    }

    private fun buildLocalCopySummary(
        result: LocalBackupRepository.LocalBackupResult
    ): String {
        // For BUSY, fixed text replaces the repository report, since no copy took place.
        return if (result.technicalStatus == BackupTechnicalStatus.BUSY) {
            "Copie locale :\nNon démarrée car une autre sauvegarde est déjà en cours.\n\nAction :\nWorkManager réessaiera après la sauvegarde active."
        } else {
            """
                Copie locale :
                ${result.report}
            """.trimIndent()
        }
    }

    private fun workerStatusTitle(status: BackupTechnicalStatus): String {
        // This when is exhaustive, so adding a BackupTechnicalStatus value will not compile until
        // a title is added here.
        return when (status) {
            BackupTechnicalStatus.SUCCESS -> "Sauvegarde automatique terminée."
            BackupTechnicalStatus.PARTIAL_SUCCESS -> "Sauvegarde automatique terminée avec certaines erreurs."
            BackupTechnicalStatus.DESTINATION_UNAVAILABLE -> "Sauvegarde automatique interrompue : destination inaccessible."
            BackupTechnicalStatus.PERMISSION_ERROR -> "Sauvegarde automatique bloquée par une autorisation."
            BackupTechnicalStatus.FATAL_ERROR -> "Sauvegarde automatique arrêtée par une erreur non récupérable."
            BackupTechnicalStatus.RETRYABLE_ERROR -> "Sauvegarde automatique interrompue par une erreur temporaire."
            BackupTechnicalStatus.BUSY -> "Sauvegarde automatique reportée : une sauvegarde est déjà active."
        }
    }

    /**
     * Detection result for photos or videos. totalCount and newCount feed the saved counts;
     * highestId and accessLevel feed the checkpoint.
     */
    data class MediaDetectionResult(
        val totalCount: Int,
        val newCount: Int,
        val highestId: Long,
        val accessLevel: MediaAccessLevel
    )

    /**
     * Detection result for contacts. permissionGranted appears only in the report.
     */
    data class ContactDetectionResult(
        val totalCount: Int,
        val modifiedCount: Int,
        val highestUpdateTime: Long,
        val permissionGranted: Boolean
    )

    private fun buildDetectionReport(
        photoResult: MediaDetectionResult,
        videoResult: MediaDetectionResult,
        contactResult: ContactDetectionResult,
        lastPhotoId: Long,
        lastVideoId: Long,
        lastContactUpdateTime: Long,
        checkTime: Long
    ): String {
        /**
         * The text is French, like all reports; the checkpoints are printed raw for diagnosis.
         */
        return """
            Détection automatique terminée.

            Heure :
            ${formatDateForReport(checkTime)}

            Autorisations :
            Photos : ${mediaAccessLabel(photoResult.accessLevel)}
            Vidéos : ${mediaAccessLabel(videoResult.accessLevel)}
            Contacts : ${if (contactResult.permissionGranted) "accordée" else "refusée"}

            Totaux mémorisés (estimation incrémentale) :
            Photos : ${photoResult.totalCount}
            Vidéos : ${videoResult.totalCount}
            Contacts : ${contactResult.totalCount}

            Nouveaux éléments depuis la dernière vérification :
            Photos : ${photoResult.newCount}
            Vidéos : ${videoResult.newCount}
            Contacts modifiés : ${contactResult.modifiedCount}

            Mémoire technique :
            Dernier ID photo : $lastPhotoId
            Dernier ID vidéo : $lastVideoId
            Dernière modification contact : $lastContactUpdateTime
        """.trimIndent()
    }

    private fun formatDateForReport(time: Long): String {
        // A new formatter on each call. It formats in the device's default time zone as
        // day/month/year and 24-hour time.
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE)
        return formatter.format(Date(time))
    }

    companion object {
        private const val FOREGROUND_CHANNEL_ID = "techniphone_backup_progress"
        /**
         * Shared by the ForegroundInfo and each progress notify call, so updates replace one
         * notification.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 12012

        const val PREFS_NAME = "techniphone_backup_state"

        /**
         * Incremental checkpoints that the next detection starts from.
         */
        const val KEY_LAST_PHOTO_ID = "last_photo_id"
        const val KEY_LAST_VIDEO_ID = "last_video_id"
        const val KEY_LAST_CONTACT_UPDATE_TIME = "last_contact_update_time"

        /**
         * Counts from the latest detection only; they are overwritten on each run.
         */
        const val KEY_LAST_NEW_PHOTO_COUNT = "last_new_photo_count"
        const val KEY_LAST_NEW_VIDEO_COUNT = "last_new_video_count"
        const val KEY_LAST_MODIFIED_CONTACT_COUNT = "last_modified_contact_count"

        /**
         * Running totals, passed back to the detectors as the previous totals.
         */
        const val KEY_TOTAL_PHOTO_COUNT = "total_photo_count"
        const val KEY_TOTAL_VIDEO_COUNT = "total_video_count"
        const val KEY_TOTAL_CONTACT_COUNT = "total_contact_count"

        const val KEY_LAST_AUTO_CHECK_TIME = "last_auto_check_time"
        const val KEY_LAST_WORKER_REPORT = "last_worker_report"
        const val KEY_LAST_WORKER_STATUS = "last_worker_technical_status"

        const val KEY_WORKER_MODE = "worker_mode"
        const val WORKER_MODE_DETECTION_ONLY = "detection_only"
        const val WORKER_MODE_AUTO_BACKUP = "auto_backup"
        const val WORKER_MODE_MANUAL_BACKUP = "manual_backup"

        const val KEY_AUTO_BACKUP_ENABLED = "auto_backup_enabled"
        const val KEY_AUTO_BACKUP_CLIENT_CONSENT = "auto_backup_client_consent"
        /**
         * Used both as a preferences key for automatic runs and as an input-data key for manual
         * runs.
         */
        const val KEY_BACKUP_DESTINATION_URI = "backup_destination_uri"
        const val KEY_AUTO_INCLUDE_PHOTOS = "auto_include_photos"
        const val KEY_AUTO_INCLUDE_VIDEOS = "auto_include_videos"
        const val KEY_AUTO_INCLUDE_CONTACTS = "auto_include_contacts"
        const val KEY_MANUAL_INCLUDE_PHOTOS = "manual_include_photos"
        const val KEY_MANUAL_INCLUDE_VIDEOS = "manual_include_videos"
        const val KEY_MANUAL_INCLUDE_CONTACTS = "manual_include_contacts"
        const val KEY_MANUAL_INCLUDE_DOCUMENTS = "manual_include_documents"
        const val KEY_MANUAL_DOCUMENT_URIS = "manual_document_uris"
        const val KEY_MANUAL_BACKUP_SESSION_ID = "manual_backup_session_id"
        const val KEY_MANUAL_BACKUP_RUN_STATE = "manual_backup_run_state"
        /**
         * Used both in preferences and in WorkManager progress Data.
         */
        const val KEY_PROGRESS_PROCESSED_FILES = "progress_processed_files"
        const val KEY_PROGRESS_COPIED_BYTES = "progress_copied_bytes"
        /**
         * Output Data keys that finishWorker and finishAutomaticBackupBlockedByPause fill in.
         */
        const val KEY_OUTPUT_TECHNICAL_STATUS = "worker_technical_status"
        const val KEY_OUTPUT_COPIED_FILES = "worker_copied_files"
        const val KEY_OUTPUT_SKIPPED_FILES = "worker_skipped_files"
        const val KEY_OUTPUT_ERROR_COUNT = "worker_error_count"
        const val KEY_MANUAL_BACKUP_WORK_ID = "manual_backup_work_id"
        const val MANUAL_BACKUP_UNIQUE_WORK_NAME = "techniphone_manual_backup"
    }
}
