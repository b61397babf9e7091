/*
 * Runs one backup pass of photos, videos, contacts and user-picked documents into a
 * BackupDestination, writes a text report there and stores the last outcome in private
 * SharedPreferences. runBackup drives the flow. A gate admits one pass, the selection and the root
 * are checked, leftover tracked temporaries are cleaned and category folders created. Each section
 * then copies through copyMediaEntry or copyUriToDestination into copyMissingFile, and the report
 * is written last. Every file is written under an owned temporary name, tracked per destination
 * and, for manual runs, in a session manifest, then checked for name and size and renamed.
 */
package fr.bellefen.backup

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import fr.bellefen.backup.BackupCheckpointStore.DestinationBackupCheckpointStore
import fr.bellefen.backup.BackupTemporaryFileStore.DestinationTemporaryFileStore
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Every collaborator is a constructor parameter with an Android-backed default, so the detector,
 * file-name preparer, preference-backed stores, permission reader and clock can be replaced.
 * elapsedRealtime is used only to measure durations, while System.currentTimeMillis stamps report
 * dates and stored times, so report durations do not move with wall-clock changes.
 */
class LocalBackupRepository(
    private val context: Context,
    private val dataDetector: AndroidBackupDataDetector = AndroidDeviceDataDetector(context),
    private val filePreparer: BackupFilePreparer = DefaultBackupFilePreparer(),
    private val checkpointStoreFactory: (SharedPreferences) -> BackupCheckpointStore = { preferences ->
        BackupCheckpointStore(SharedPreferencesCheckpointPreferences(preferences))
    },
    private val temporaryFileStoreFactory: (SharedPreferences) -> BackupTemporaryFileStore =
        { preferences ->
            BackupTemporaryFileStore(SharedPreferencesTemporaryFilePreferences(preferences))
        },
    private val contactExportCoordinator: ContactExportCoordinator =
        ContactExportCoordinator(),
    private val mediaPermissionReader: () -> MediaPermissionAccess = {
        AndroidMediaPermissionReader(context).read()
    },
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() }
) {
    // COMPLETED means the gate ran the backup body, whatever its outcome; ALREADY_RUNNING is
    // produced only by the skip branch passed to BackupExecutionGate in runBackup.
    enum class BackupExecutionStatus {
        COMPLETED,
        ALREADY_RUNNING
    }

    // Per-run totals returned to the caller. copiedFiles is the sum of copied photos, videos,
    // exported contacts and copied documents, so contacts add the number of contacts written into
    // the VCF, not one file. report is the same text stored under KEY_LAST_LOCAL_BACKUP_REPORT
    // whenever the body runs.
    data class LocalBackupResult(
        val executionStatus: BackupExecutionStatus,
        val technicalStatus: BackupTechnicalStatus,
        val completionStatus: BackupCompletionStatus,
        val reportSaved: Boolean,
        val copiedPhotos: Int,
        val copiedVideos: Int,
        val exportedContacts: Int,
        val copiedDocuments: Int,
        val copiedFiles: Int,
        val skippedFiles: Int,
        val errorCount: Int,
        val copiedBytes: Long,
        val report: String
    )

    // Wraps a Storage Access Framework tree URI in LocalBackupDestination and delegates unchanged
    // to runBackup. includeDocuments defaults to true exactly when URIs were passed; a caller that
    // forces it true with an empty list gets the "no document chosen" line and no documents error.
    fun runLocalBackup(
        destinationTreeUri: Uri,
        includePhotos: Boolean,
        includeVideos: Boolean,
        includeContacts: Boolean,
        selectedDocumentUris: List<Uri>,
        includeDocuments: Boolean = selectedDocumentUris.isNotEmpty(),
        onProgress: (BackupProgress) -> Unit = {},
        shouldContinue: () -> Boolean = { true },
        manualSessionId: String? = null
    ): LocalBackupResult = runBackup(
        destination = LocalBackupDestination(context, destinationTreeUri),
        includePhotos = includePhotos,
        includeVideos = includeVideos,
        includeContacts = includeContacts,
        includeDocuments = includeDocuments,
        selectedDocumentUris = selectedDocumentUris,
        onProgress = onProgress,
        shouldContinue = shouldContinue,
        manualSessionId = manualSessionId
    )

    // Builds the stores, then runs everything inside BackupExecutionGate.runOrSkip. Inside the
    // body the order is fixed: selection verdict, optional session manifest, root validation,
    // temporary cleanup, folder creation, media deduplication contexts, the four sections, final
    // classification, report file, then preferences. The body catches nothing itself, so
    // BackupCopyInterruptedException, CancellationException and the error() raised when the
    // session manifest cannot be created leave the body without writing the last-run keys.
    fun runBackup(
        destination: BackupDestination,
        includePhotos: Boolean,
        includeVideos: Boolean,
        includeContacts: Boolean,
        selectedDocumentUris: List<Uri>,
        includeDocuments: Boolean = selectedDocumentUris.isNotEmpty(),
        onProgress: (BackupProgress) -> Unit = {},
        shouldContinue: () -> Boolean = { true },
        manualSessionId: String? = null
    ): LocalBackupResult {
        // One private preferences file backs the checkpoint store, the temporary-file store and
        // the four last-run keys written by this method.
        val preferences = context.getSharedPreferences(
            "techniphone_backup_state",
            Context.MODE_PRIVATE
        )
        val baseCheckpointStore = checkpointStoreFactory(preferences)
        val baseTemporaryFileStore = temporaryFileStoreFactory(preferences)
        // startedAt is wall-clock time used for report dates and for the stored time on early
        // exits; startedDuration is the monotonic base subtracted for every durationMillis below.
        val startedAt = System.currentTimeMillis()
        val startedDuration = elapsedRealtime()
        // Result used when another backup already holds the gate: it writes nothing to the
        // destination or to preferences and returns zero counts with BUSY and FAILED, its report
        // built with the elapsed time since startedDuration.
        return BackupExecutionGate.runOrSkip({
            LocalBackupResult(
                executionStatus = BackupExecutionStatus.ALREADY_RUNNING,
                technicalStatus = BackupTechnicalStatus.BUSY,
                completionStatus = BackupCompletionStatus.FAILED,
                reportSaved = false,
                copiedPhotos = 0,
                copiedVideos = 0,
                exportedContacts = 0,
                copiedDocuments = 0,
                copiedFiles = 0,
                skippedFiles = 0,
                errorCount = 0,
                copiedBytes = 0L,
                report = buildAlreadyRunningReport(
                    destination = destination,
                    startedAt = startedAt,
                    durationMillis = elapsedRealtime() - startedDuration
                )
            )
        }) {
            // Only the number of document URIs reaches BackupSelection, not the URIs themselves.
            val selection = BackupSelection(
                includePhotos = includePhotos,
                includeVideos = includeVideos,
                includeContacts = includeContacts,
                includeDocuments = includeDocuments,
                selectedDocumentCount = selectedDocumentUris.size
            )
            // Any verdict other than ACTIONABLE ends the run before the destination is touched: no
            // root check, no folder creation, no temporary cleanup and no report file; only
            // preferences record the refusal.
            if (selection.verdict() != BackupSelectionVerdict.ACTIONABLE) {
                val report = buildNoActionableSelectionReport(
                    destination = destination,
                    startedAt = startedAt,
                    selection = selection
                )
                // The four last-run keys go through a single editor and apply(), which writes to
                // disk asynchronously; reportSaved is false because no report file was created.
                preferences.edit()
                    .putString(KEY_LAST_LOCAL_BACKUP_REPORT, report)
                    .putLong(KEY_LAST_LOCAL_BACKUP_TIME, startedAt)
                    .putString(
                        KEY_LAST_LOCAL_BACKUP_COMPLETION_STATUS,
                        BackupCompletionStatus.FAILED.name
                    )
                    .putBoolean(KEY_LAST_LOCAL_REPORT_SAVED, false)
                    .apply()
                // The body did run, so executionStatus is COMPLETED even though nothing was
                // copied; FATAL_ERROR and FAILED mark the refused selection.
                return@runOrSkip LocalBackupResult(
                    executionStatus = BackupExecutionStatus.COMPLETED,
                    technicalStatus = BackupTechnicalStatus.FATAL_ERROR,
                    completionStatus = BackupCompletionStatus.FAILED,
                    reportSaved = false,
                    copiedPhotos = 0,
                    copiedVideos = 0,
                    exportedContacts = 0,
                    copiedDocuments = 0,
                    copiedFiles = 0,
                    skippedFiles = 0,
                    errorCount = 0,
                    copiedBytes = 0L,
                    report = report
                )
            }
            // Both stores are narrowed to this destination through forDestination before any
            // section reads or writes checkpoints or temporary records.
            val checkpointStore = baseCheckpointStore.forDestination(destination)
            val temporaryFileStore = baseTemporaryFileStore.forDestination(destination)

            // Une sauvegarde manuelle rattache chaque fichier produit au manifeste de sa session.
            val sessionTransaction = manualSessionId?.let { sessionId ->
                val store = ManualBackupSessionManifestStore(context)
                // The manifest receives a snapshot of the current checkpoints at creation. A null
                // manifest makes error() throw IllegalStateException here, before any folder is
                // created or any file written.
                val manifest = store.ensureCreated(
                    sessionId = sessionId,
                    destinationKey = destination.checkpointKey,
                    checkpoints = checkpointStore.snapshot()
                ) ?: error(
                    "Impossible de créer le manifeste sécurisé de la session de sauvegarde."
                )
                // The destination key comes from the returned manifest; every later temporary
                // record, promotion and removal for this run is filed under sessionId.
                BackupSessionTransaction(
                    sessionId = sessionId,
                    manifestStore = store,
                    destinationKey = manifest.destinationKey
                )
            }
            // Lines are collected in order and joined with newlines only once the run is finished;
            // the early-exit paths below build their own text and do not use these lines.
            var reportBuilder = mutableListOf<String>()
            fun report(line: String) {
                reportBuilder.add(line)
            }
            report("Rapport de sauvegarde locale Orvello")
            report("Date : ${filePreparer.formatReportDateOnly(startedAt)}")
            report("Heure : ${filePreparer.formatReportTimeOnly(startedAt)}")
            report("")
            report("CHOIX DU CLIENT")
            report("Photos : ${if (includePhotos) "sélectionnées" else "non sélectionnées"}")
            report("Vidéos : ${if (includeVideos) "sélectionnées" else "non sélectionnées"}")
            report("Contacts : ${if (includeContacts) "sélectionnés" else "non sélectionnés"}")
            report("Documents : ${if (includeDocuments) "sélectionnés" else "non sélectionnés"}")
            report("Documents SAF sélectionnés : ${selectedDocumentUris.size}")
            report("")
            report("Destination : ${destination.description}")
            // Only a SAF destination can describe which volume and folder it occupies; for any
            // other destination the exclusion stays null.
            val destinationExclusion = (destination as? LocalBackupDestination)
                ?.photoSourceExclusion()
            report("DESTINATION")
            report(
                "Type : ${
                    if (destination is LocalBackupDestination) "SAF locale"
                    else "destination abstraite"
                }"
            )
            report("Volume : ${destinationExclusion?.volumeName ?: "indéterminé"}")
            // The line reads OUI when the SAF destination resolved an exclusion, INDÉTERMINÉ when
            // a SAF destination could not, and NON for any destination that is not
            // LocalBackupDestination.
            report(
                "Dossier de sauvegarde exclu des sources : " +
                    (destinationExclusion?.let { "OUI" }
                        ?: if (destination is LocalBackupDestination) "INDÉTERMINÉ" else "NON")
            )
            report("")

            // The root is validated before folders are created or temporaries cleaned. On failure
            // nothing is written to the destination: the run returns DESTINATION_UNAVAILABLE with
            // one error and a fixed report, also stored in preferences.
            val rootAccess = destination.validateAccess()
            if (!rootAccess.isAccessible) {
                val durationMillis = elapsedRealtime() - startedDuration
                // This text is built from scratch, so the selection and destination lines already
                // collected in reportBuilder are not part of it.
                val interruptedReport = """
                    Rapport de sauvegarde locale Orvello
                    Date : ${filePreparer.formatReportDateOnly(startedAt)}
                    Heure : ${filePreparer.formatReportTimeOnly(startedAt)}

                    Destination : ${destination.description}

                    Erreur :
                    ${rootAccess.message}

                    État :
                    La sauvegarde locale est annulée car le dossier de destination n'est plus accessible.
                    Aucun fichier du téléphone n'a été supprimé.

                    Résumé :
                    Photos copiées : 0
                    Vidéos copiées : 0
                    Contacts exportés : 0
                    Documents copiés : 0
                    Fichiers ignorés : 0
                    Erreurs : 1
                    Volume copié : ${filePreparer.formatFileSize(0L)}
                    Durée : ${filePreparer.formatDuration(durationMillis)}

                    Rapport enregistré : non
                    Résultat : ${backupCompletionLabel(BackupCompletionStatus.FAILED)}
                """.trimIndent()

                preferences.edit()
                    .putString(KEY_LAST_LOCAL_BACKUP_REPORT, interruptedReport)
                    .putLong(KEY_LAST_LOCAL_BACKUP_TIME, startedAt)
                    .putString(
                        KEY_LAST_LOCAL_BACKUP_COMPLETION_STATUS,
                        BackupCompletionStatus.FAILED.name
                    )
                    .putBoolean(KEY_LAST_LOCAL_REPORT_SAVED, false)
                    .apply()
                return@runOrSkip LocalBackupResult(
                    executionStatus = BackupExecutionStatus.COMPLETED,
                    technicalStatus = BackupTechnicalStatus.DESTINATION_UNAVAILABLE,
                    completionStatus = BackupCompletionStatus.FAILED,
                    reportSaved = false,
                    copiedPhotos = 0,
                    copiedVideos = 0,
                    exportedContacts = 0,
                    copiedDocuments = 0,
                    copiedFiles = 0,
                    skippedFiles = 0,
                    errorCount = 1,
                    copiedBytes = 0L,
                    report = interruptedReport
                )
            }

            // Constructing the tracker emits a zero progress snapshot at once, before cleanup and
            // copying start; all sections then share this one tracker.
            val progressTracker = BackupProgressTracker(onProgress)

            var copiedPhotos = 0
            var copiedVideos = 0
            var exportedContacts = 0
            var copiedDocuments = 0

            var copiedFiles = 0
            var skippedFiles = 0
            var errorCount = 0
            // Receives permissionErrorCount() from the photo, video and contact sections only; the
            // documents section below adds to errorCount but not to this counter.
            var permissionErrorCount = 0

            var copiedBytes = 0L

            // Temporaries recorded by an earlier run are handled first; each one that cannot be
            // checked or deleted adds one error to this run, and the report line gives both
            // counts.
            val cleanup = cleanupTrackedTemporaryFiles(destination, temporaryFileStore)
            errorCount += cleanup.failedCount
            report(
                "Temporaires Orvello : " +
                    "${cleanup.deletedCount} nettoyé(s), " +
                    "${cleanup.failedCount} non nettoyé(s)"
            )

            // Folders are looked up or created one by one; a null disables only its own category,
            // which then reports a folder error. The hidden metadata folder holds the media index.
            val photosDir = destination.findOrCreateDirectory("Photos")
            val videosDir = destination.findOrCreateDirectory("Videos")
            val contactsDir = destination.findOrCreateDirectory("Contacts")
            val documentsDir = destination.findOrCreateDirectory("Documents")
            val reportsDir = destination.findOrCreateDirectory("Rapports")
            val metadataDir = destination.findOrCreateDirectory(".techniphonebackup")

            // Index des médias déjà sauvegardés dans cette destination.
            val destinationMediaIndexStore = metadataDir?.let { directory ->
                DestinationMediaIndexStore(
                    destination = destination,
                    indexDirectoryUri = directory
                )
            }
            // The index is loaded once and shared; each deduplication context keeps only the
            // entries of its own media kind.
            val indexedDestinationMedia = destinationMediaIndexStore?.load().orEmpty()

            // Contexts are built whenever the folder exists, even if photos or videos are not
            // selected, which lists that folder's children before any section runs.
            val photoDeduplication = photosDir?.let { directoryUri ->
                createMediaDeduplicationContext(
                    kind = BackupMediaKind.PHOTO,
                    destination = destination,
                    destinationDirUri = directoryUri,
                    indexedMedia = indexedDestinationMedia,
                    indexStore = destinationMediaIndexStore
                )
            }

            val videoDeduplication = videosDir?.let { directoryUri ->
                createMediaDeduplicationContext(
                    kind = BackupMediaKind.VIDEO,
                    destination = destination,
                    destinationDirUri = directoryUri,
                    indexedMedia = indexedDestinationMedia,
                    indexStore = destinationMediaIndexStore
                )
            }

            // Runs after cleanup, so temporaries deleted there no longer count. Files with owned
            // temporary names whose URI is not among the tracked records are only counted and
            // reported as kept; nothing here deletes them. The records are re-read for each
            // folder.
            val untrackedTemporaryFiles = listOfNotNull(
                photosDir,
                videosDir,
                contactsDir,
                documentsDir,
                reportsDir
            ).sumOf { directoryUri ->
                detectUntrackedTemporaryFiles(
                    destination = destination,
                    directoryUri = directoryUri,
                    trackedFiles = temporaryFileStore.records()
                )
            }
            if (untrackedTemporaryFiles > 0) {
                report(
                    "Anciens temporaires non enregistrés détectés : " +
                        "$untrackedTemporaryFiles (conservés par sécurité)"
                )
            }

            // A missing folder counts one error. Otherwise the section totals are added to the
            // run, and photos alone also report how many MediaStore images were excluded because
            // they lie inside the destination.
            if (includePhotos) {
                if (photosDir == null) {
                    report("Photos : erreur création dossier Photos")
                    errorCount++
                } else {
                    val result = copyNewPhotos(
                        destinationDirUri = photosDir,
                        destination = destination,
                        checkpoints = checkpointStore,
                        temporaryFiles = temporaryFileStore,
                        deduplication = photoDeduplication,
                        progressTracker = progressTracker,
                        shouldContinue = shouldContinue,
                        sessionTransaction = sessionTransaction
                    )

                    copiedPhotos += result.copiedCount
                    copiedFiles += result.copiedCount
                    skippedFiles += result.skippedCount
                    errorCount += result.errorCount
                    permissionErrorCount += result.permissionErrorCount()
                    copiedBytes += result.copiedBytes

                    report(result.message)
                    report(
                        "Nombre d'images MediaStore exclues car appartenant à la destination : " +
                            "${result.excludedSourceCount}"
                    )
                }
            } else {
                report("Photos : non sélectionnées")
            }

            // Same accumulation as photos, without an exclusion count.
            if (includeVideos) {
                if (videosDir == null) {
                    report("Vidéos : erreur création dossier Videos")
                    errorCount++
                } else {
                    val result = copyNewVideos(
                        destinationDirUri = videosDir,
                        destination = destination,
                        checkpoints = checkpointStore,
                        temporaryFiles = temporaryFileStore,
                        deduplication = videoDeduplication,
                        progressTracker = progressTracker,
                        shouldContinue = shouldContinue,
                        sessionTransaction = sessionTransaction
                    )

                    copiedVideos += result.copiedCount
                    copiedFiles += result.copiedCount
                    skippedFiles += result.skippedCount
                    errorCount += result.errorCount
                    permissionErrorCount += result.permissionErrorCount()
                    copiedBytes += result.copiedBytes

                    report(result.message)
                }
            } else {
                report("Vidéos : non sélectionnées")
            }

            if (includeContacts) {
                if (contactsDir == null) {
                    report("Contacts : erreur création dossier Contacts")
                    errorCount++
                } else {
                    // All modified contacts go into one VCF file, yet exportedContacts and
                    // copiedFiles grow by the number of contacts written, and skippedCount carries
                    // contacts left pending for a later run.
                    val result = exportModifiedContacts(
                        destinationDirUri = contactsDir,
                        destination = destination,
                        checkpoints = checkpointStore,
                        temporaryFiles = temporaryFileStore,
                        shouldContinue = shouldContinue,
                        sessionTransaction = sessionTransaction
                    )

                    exportedContacts += result.copiedCount
                    copiedFiles += result.copiedCount
                    skippedFiles += result.skippedCount
                    errorCount += result.errorCount
                    permissionErrorCount += result.permissionErrorCount()
                    copiedBytes += result.copiedBytes

                    report(result.message)
                }
            } else {
                report("Contacts : non sélectionnés")
            }

            // Documents need both the flag and at least one URI; the flag with an empty list only
            // adds a report line, with no error.
            if (includeDocuments && selectedDocumentUris.isNotEmpty()) {
                if (documentsDir == null) {
                    report("Documents : erreur création dossier Documents")
                    errorCount++
                } else {
                    val result = copySelectedDocuments(
                        destinationDirUri = documentsDir,
                        destination = destination,
                        selectedDocumentUris = selectedDocumentUris,
                        temporaryFiles = temporaryFileStore,
                        progressTracker = progressTracker,
                        shouldContinue = shouldContinue,
                        sessionTransaction = sessionTransaction
                    )

                    copiedDocuments += result.copiedCount
                    copiedFiles += result.copiedCount
                    skippedFiles += result.skippedCount
                    errorCount += result.errorCount
                    copiedBytes += result.copiedBytes

                    report(result.message)
                }
            } else {
                if (includeDocuments) {
                    report("Documents : sélectionnés, aucun document choisi")
                } else {
                    report("Documents : non sélectionnés")
                }
            }

            // The root is validated again only when some error occurred, so a destination lost
            // during the run can be told apart from per-file failures; with no error it is taken
            // as still available without a new check.
            val destinationStillAccessible = when {
                errorCount == 0 -> true
                else -> destination.validateAccess().isAccessible
            }
            // The technical status is derived from total errors, the permission share of them,
            // files copied or skipped and destination availability; it feeds both the verdict line
            // and the completion status.
            val accessLevel = classifyCompletedBackup(
                errorCount = errorCount,
                permissionErrorCount = permissionErrorCount,
                completedOrSkippedFiles = copiedFiles + skippedFiles,
                destinationAvailable = destinationStillAccessible
            )
            val durationMillis = elapsedRealtime() - startedDuration

            val verdict = backupExecutionVerdict(
                technicalStatus = accessLevel,
                copiedFiles = copiedFiles,
                errorCount = errorCount
            )
            report("")
            report("RÉSULTAT")
            report(verdict.name)
            report("")
            report("Résumé :")
            report("Photos copiées : $copiedPhotos")
            report("Vidéos copiées : $copiedVideos")
            report("Contacts exportés : $exportedContacts")
            report("Documents copiés : $copiedDocuments")
            report("Fichiers sauvegardés : $copiedFiles")
            report("Fichiers ignorés : $skippedFiles")
            report("Erreurs : $errorCount")
            report("Volume copié : ${filePreparer.formatFileSize(copiedBytes)}")
            report("Durée : ${filePreparer.formatDuration(durationMillis)}")
            report("")
            report("Sécurité :")
            report("Aucun contenu client n’est stocké dans l’application.")
            report("La copie est faite uniquement vers le dossier choisi par le client.")

            // Report content is fixed here; the two completion lines are appended separately to
            // the file copy and to the stored copy.
            val completedReportContent = reportBuilder.joinToString("\n")
            val reportFileName = filePreparer.buildReportFileName(startedAt)

            // The file text is written as if saving succeeds: it says saved and uses the
            // completion status computed with reportSaved true, since the outcome of the write is
            // known only afterwards. Without a Rapports folder no file is attempted.
            val reportCreated = if (reportsDir == null) {
                false
            } else {
                createTransactionalTextFile(
                    destinationDirUri = reportsDir,
                    destination = destination,
                    temporaryFiles = temporaryFileStore,
                    fileName = reportFileName,
                    text = buildReportWithCompletion(
                        reportContent = completedReportContent,
                        reportSaved = true,
                        completionStatus = classifyBackupCompletion(
                            technicalStatus = accessLevel,
                            reportSaved = true
                        )
                    ),
                    sessionTransaction = sessionTransaction
                )
            }

            // Recomputed with the actual outcome of the report write, so the stored report and the
            // returned status reflect a report that could not be saved.
            val completionStatus = classifyBackupCompletion(
                technicalStatus = accessLevel,
                reportSaved = reportCreated
            )

            // Both branches amount to buildReportWithCompletion with reportSaved equal to
            // reportCreated.
            val finalReport = if (reportCreated) {
                buildReportWithCompletion(
                    reportContent = completedReportContent,
                    reportSaved = true,
                    completionStatus = completionStatus
                )
            } else {
                buildReportWithCompletion(
                    reportContent = completedReportContent,
                    reportSaved = false,
                    completionStatus = completionStatus
                )
            }

            // Unlike the early exits, the stored time is taken at the end of the run rather than
            // startedAt.
            preferences.edit()
                .putString(KEY_LAST_LOCAL_BACKUP_REPORT, finalReport)
                .putLong(KEY_LAST_LOCAL_BACKUP_TIME, System.currentTimeMillis())
                .putString(
                    KEY_LAST_LOCAL_BACKUP_COMPLETION_STATUS,
                    completionStatus.name
                )
                .putBoolean(KEY_LAST_LOCAL_REPORT_SAVED, reportCreated)
                .apply()

            LocalBackupResult(
                executionStatus = BackupExecutionStatus.COMPLETED,
                technicalStatus = accessLevel,
                completionStatus = completionStatus,
                reportSaved = reportCreated,
                copiedPhotos = copiedPhotos,
                copiedVideos = copiedVideos,
                exportedContacts = exportedContacts,
                copiedDocuments = copiedDocuments,
                copiedFiles = copiedFiles,
                skippedFiles = skippedFiles,
                errorCount = errorCount,
                copiedBytes = copiedBytes,
                report = finalReport
            )
        }
    }

    // Fixed text for the skip branch of the gate; only the date, time, destination description and
    // measured duration vary, and runBackup returns it without storing it in preferences.
    private fun buildAlreadyRunningReport(
        destination: BackupDestination,
        startedAt: Long,
        durationMillis: Long
    ): String = """
            Rapport de sauvegarde locale Orvello
            Date : ${filePreparer.formatReportDateOnly(startedAt)}
            Heure : ${filePreparer.formatReportTimeOnly(startedAt)}

            Destination : ${destination.description}

            État :
            Une autre sauvegarde est déjà en cours.

            Action :
            La seconde copie n'a pas démarré pour éviter les doublons et les écritures concurrentes.

            Sécurité :
            Aucun fichier du téléphone n'a été supprimé.

            Résumé :
            Photos copiées : 0
            Vidéos copiées : 0
            Contacts exportés : 0
            Documents copiés : 0
            Fichiers ignorés : 0
            Erreurs : 1
            Volume copié : ${filePreparer.formatFileSize(0L)}
            Durée : ${filePreparer.formatDuration(durationMillis)}

            Rapport enregistré : non
            Résultat : ${backupCompletionLabel(BackupCompletionStatus.FAILED)}
        """.trimIndent()

    // Repeats the selection block of the full report, then prints the verdict name and the
    // explanation line chosen by backupSelectionReportLine; the number of document URIs is not
    // printed.
    private fun buildNoActionableSelectionReport(
        destination: BackupDestination,
        startedAt: Long,
        selection: BackupSelection
    ): String {
        val documentsLine = if (selection.includeDocuments) {
            "Documents : sélectionnés, aucun document choisi"
        } else {
            "Documents : non sélectionnés"
        }
        return """
            Rapport de sauvegarde locale Orvello
            Date : ${filePreparer.formatReportDateOnly(startedAt)}
            Heure : ${filePreparer.formatReportTimeOnly(startedAt)}

            CHOIX DU CLIENT
            Photos : ${if (selection.includePhotos) "sélectionnées" else "non sélectionnées"}
            Vidéos : ${if (selection.includeVideos) "sélectionnées" else "non sélectionnées"}
            Contacts : ${if (selection.includeContacts) "sélectionnés" else "non sélectionnés"}
            $documentsLine

            Destination : ${destination.description}

            Résultat : ${selection.verdict().name}
            ${backupSelectionReportLine(selection)}
        """.trimIndent()
    }

    // Appends a blank line, then exactly two lines. For example content "A" with reportSaved true
    // yields "A", an empty line, "Rapport enregistré : oui" and "Résultat : " followed by the
    // completion label.
    private fun buildReportWithCompletion(
        reportContent: String,
        reportSaved: Boolean,
        completionStatus: BackupCompletionStatus
    ): String = buildString {
        append(reportContent)
        append("\n\nRapport enregistré : ")
        append(if (reportSaved) "oui" else "non")
        append("\nRésultat : ")
        append(backupCompletionLabel(completionStatus))
    }

    companion object {
        /**
         * Keys of the last-run summary written by runBackup on every path where the body runs; the
         * four are always written together in one editor.
         */
        const val KEY_LAST_LOCAL_BACKUP_REPORT = "last_local_backup_report"
        const val KEY_LAST_LOCAL_BACKUP_TIME = "last_local_backup_time"
        const val KEY_LAST_LOCAL_BACKUP_COMPLETION_STATUS =
            "last_local_backup_completion_status"
        const val KEY_LAST_LOCAL_REPORT_SAVED = "last_local_report_saved"
        const val KEY_LAST_COPIED_PHOTO_ID = "last_copied_photo_id"
        const val KEY_LAST_COPIED_VIDEO_ID = "last_copied_video_id"
        const val KEY_LAST_COPIED_CONTACT_UPDATE_TIME =
            "last_copied_contact_update_time"

        /**
         * Progress is emitted once at least 8 × 1024 × 1024 = 8,388,608 bytes have been copied
         * since the last emission, in addition to one emission per processed file.
         */
        private const val PROGRESS_UPDATE_BYTES = 8L * 1024L * 1024L
        /**
         * Copying uses 64 × 1024 = 65,536-byte chunks; hashing reads in 256 × 1024 = 262,144-byte
         * chunks.
         */
        private const val COPY_BUFFER_SIZE = 64 * 1024
        private const val HASH_BUFFER_SIZE = 256 * 1024
    }

    // errorType stays FILE except on the SecurityException path of copyMissingFile.
    // destinationName is set on successes and on name-based skips, destinationUri only on copies;
    // statePersistenceFailed is set only by copyMediaEntry.
    data class CopyFileResult(
        val status: CopyStatus,
        val copiedBytes: Long,
        val errorType: BackupErrorType = BackupErrorType.FILE,
        /** Nom final dans le dossier de cette destination. */
        val destinationName: String? = null,
        val destinationUri: Uri? = null,
        /** L'index durable de ce fichier n'a pas pu être enregistré. */
        val statePersistenceFailed: Boolean = false
    )

    // errorType describes the whole section, and permissionErrorCount attributes all of its errors
    // accordingly: 3 errors typed PERMISSION give 3, the same 3 typed FILE give 0.
    data class CopySectionResult(
        val copiedCount: Int,
        val skippedCount: Int,
        val errorCount: Int,
        val copiedBytes: Long,
        val message: String,
        val errorType: BackupErrorType = BackupErrorType.FILE,
        val excludedSourceCount: Int = 0
    ) {
        fun permissionErrorCount(): Int =
            if (errorType == BackupErrorType.PERMISSION) errorCount else 0
    }

    // Totals of cleanupTrackedTemporaryFiles; records whose file is already gone are dropped
    // without counting in either field.
    private data class TemporaryCleanupResult(
        val deletedCount: Int,
        val failedCount: Int
    )

    // Present only when runBackup got a manualSessionId; when null no SHA-256 is computed and no
    // manifest call is made anywhere.
    private data class BackupSessionTransaction(
        val sessionId: String,
        val manifestStore: ManualBackupSessionManifestStore,
        val destinationKey: String
    )

    // SKIPPED covers both a final name already present in the folder and a deduplication decision
    // that the content is already backed up.
    enum class CopyStatus {
        COPIED,
        SKIPPED,
        ERROR
    }

    // Accumulates copied bytes and processed files across all sections of one run and forwards
    // snapshots to onProgress. Bytes are added as they are written, so a file that later fails
    // validation or is deleted still counts here.
    private class BackupProgressTracker(
        private val onProgress: (BackupProgress) -> Unit
    ) {
        private var copiedBytes: Long = 0L
        private var processedFiles: Int = 0
        private var bytesAtLastUpdate: Long = 0L

        init { emit() }

        /**
         * With full 64 KiB chunks an emission happens on the 128th chunk after the previous one,
         * since 128 × 65,536 = 8,388,608.
         */
        fun bytesCopied(bytes: Long) {
            copiedBytes += bytes
            if (copiedBytes - bytesAtLastUpdate >= PROGRESS_UPDATE_BYTES) emit()
        }

        fun fileProcessed() {
            processedFiles++
            emit()
        }

        /**
         * Every emission resets the byte baseline, including those triggered by fileProcessed, so
         * the 8 MiB threshold is measured from the last snapshot of any kind.
         */
        private fun emit() {
            bytesAtLastUpdate = copiedBytes
            onProgress(
                BackupProgress(
                    processedFiles = processedFiles,
                    copiedBytes = copiedBytes
                )
            )
        }
    }

    // destinationDocuments maps display names of one media folder to their metadata and is updated
    // as copies land, so later decisions in the same run see new files;
    // destinationListingAccessible false turns every entry of that kind into an error before any
    // decision.
    private data class MediaDeduplicationContext(
        val catalog: MediaDeduplicationCatalog,
        val destinationDocuments: MutableMap<String, BackupDocumentMetadata>,
        val indexStore: DestinationMediaIndexStore?,
        val destinationListingAccessible: Boolean
    )

    // Checks the media access level first: DENIED returns one permission error without reading
    // MediaStore. Otherwise the detector is called with 0L rather than the stored checkpoint,
    // images inside the destination are filtered out, and each remaining photo goes through
    // copyMediaEntry, where deduplication decides whether it is already backed up.
    private fun copyNewPhotos(
        destinationDirUri: Uri,
        destination: BackupDestination,
        checkpoints: DestinationBackupCheckpointStore,
        temporaryFiles: DestinationTemporaryFileStore,
        deduplication: MediaDeduplicationContext?,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?
    ): CopySectionResult {
        val photoAccess = mediaPermissionReader().photos
        if (photoAccess == MediaAccessLevel.DENIED) {
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Photos : accès refusé ou retiré dans les réglages Android",
                errorType = BackupErrorType.PERMISSION
            )
        }
        /**
         * Starting value that the loop may advance; it is only saved after the loop completes.
         */
        var lastPhotoId = checkpoints.getLastCopiedPhotoId()
        val rawPhotos = try {
            dataDetector.getNewPhotoEntries(0L)
        } catch (_: SecurityException) {
            return mediaPermissionChangedResult("Photos")
        }
        val photoExclusion = (destination as? LocalBackupDestination)?.photoSourceExclusion()
        val photos = rawPhotos.filterNot { photo ->
            isMediaStorePhotoInDestination(photo, photoExclusion, Build.VERSION.SDK_INT)
        }
        /**
         * Example: 120 listed images of which 4 lie in the destination folder leave 116 to process
         * and an exclusion count of 4.
         */
        val excludedPhotoCount = rawPhotos.size - photos.size
        // Le point de reprise n'avance que sur la suite ininterrompue de photos réussies.
        var checkpointContiguous = true
        /**
         * Stopping is checked before each photo; a throw skips the checkpoint save after the loop,
         * so an interrupted pass never moves the checkpoint.
         */
        val results = photos.map { photo ->
            if (!shouldContinue()) throw BackupCopyInterruptedException()
            val result = copyMediaEntry(
                source = photo,
                kind = BackupMediaKind.PHOTO,
                destinationDirUri = destinationDirUri,
                destination = destination,
                temporaryFiles = temporaryFiles,
                deduplication = deduplication,
                progressTracker = progressTracker,
                shouldContinue = shouldContinue,
                sessionTransaction = sessionTransaction
            ).toMediaBackupResult(photo.mediaId)
            // Example: COPIED for id 10, FAILED for id 11, COPIED for id 12 leave lastPhotoId at
            // 10; id 12 does not advance it because the failure broke the contiguous run. A skip
            // counts as success.
            if (result.status == MediaBackupResultStatus.FAILED) {
                checkpointContiguous = false
            } else if (checkpointContiguous) {
                lastPhotoId = photo.mediaId
            }
            result
        }
        val summary = summarizeMediaBackupResults(results)
        /**
         * With any access level other than FULL the checkpoint is left untouched, even when photos
         * were copied.
         */
        if (photoAccess == MediaAccessLevel.FULL) {
            checkpoints.saveLastCopiedPhotoId(lastPhotoId)
        }
        val accessLabel = mediaAccessLabel(photoAccess)
        return CopySectionResult(
            copiedCount = summary.copiedCount,
            skippedCount = summary.skippedCount,
            errorCount = summary.errorCount,
            copiedBytes = summary.copiedBytes,
            message = "Photos ($accessLabel) : ${summary.copiedCount} copiée(s), " +
                "${summary.skippedCount} ignorée(s), ${summary.errorCount} erreur(s), " +
                "${filePreparer.formatFileSize(summary.copiedBytes)}; " +
                "$excludedPhotoCount image(s) de destination exclue(s)",
            errorType = sectionErrorType(summary.permissionErrorCount),
            excludedSourceCount = excludedPhotoCount
        )
    }

    // Same flow as copyNewPhotos, except that no MediaStore item is excluded as belonging to the
    // destination and the message has no exclusion count.
    private fun copyNewVideos(
        destinationDirUri: Uri,
        destination: BackupDestination,
        checkpoints: DestinationBackupCheckpointStore,
        temporaryFiles: DestinationTemporaryFileStore,
        deduplication: MediaDeduplicationContext?,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?
    ): CopySectionResult {
        val videoAccess = mediaPermissionReader().videos
        if (videoAccess == MediaAccessLevel.DENIED) {
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Vidéos : accès refusé ou retiré dans les réglages Android",
                errorType = BackupErrorType.PERMISSION
            )
        }
        var lastVideoId = checkpoints.getLastCopiedVideoId()
        val videos = try {
            dataDetector.getNewVideoEntries(0L)
        } catch (_: SecurityException) {
            return mediaPermissionChangedResult("Vidéos")
        }
        // Le point de reprise n'avance que sur la suite ininterrompue de vidéos réussies.
        var checkpointContiguous = true
        val results = videos.map { video ->
            if (!shouldContinue()) throw BackupCopyInterruptedException()
            val result = copyMediaEntry(
                source = video,
                kind = BackupMediaKind.VIDEO,
                destinationDirUri = destinationDirUri,
                destination = destination,
                temporaryFiles = temporaryFiles,
                deduplication = deduplication,
                progressTracker = progressTracker,
                shouldContinue = shouldContinue,
                sessionTransaction = sessionTransaction
            ).toMediaBackupResult(video.mediaId)
            if (result.status == MediaBackupResultStatus.FAILED) {
                checkpointContiguous = false
            } else if (checkpointContiguous) {
                lastVideoId = video.mediaId
            }
            result
        }
        // Summary counts follow the mapped statuses, so a video copied but not indexed counts as
        // an error here.
        val summary = summarizeMediaBackupResults(results)
        if (videoAccess == MediaAccessLevel.FULL) {
            checkpoints.saveLastCopiedVideoId(lastVideoId)
        }
        val accessLabel = mediaAccessLabel(videoAccess)
        return CopySectionResult(
            copiedCount = summary.copiedCount,
            skippedCount = summary.skippedCount,
            errorCount = summary.errorCount,
            copiedBytes = summary.copiedBytes,
            message = "Vidéos ($accessLabel) : ${summary.copiedCount} copiée(s), " +
                "${summary.skippedCount} ignorée(s), ${summary.errorCount} erreur(s), " +
                filePreparer.formatFileSize(summary.copiedBytes),
            errorType = sectionErrorType(summary.permissionErrorCount)
        )
    }

    // Shared by both media sections when the MediaStore query throws SecurityException.
    private fun mediaPermissionChangedResult(mediaLabel: String): CopySectionResult =
        CopySectionResult(
            copiedCount = 0,
            skippedCount = 0,
            errorCount = 1,
            copiedBytes = 0L,
            message = "$mediaLabel : l’autorisation Android a changé pendant la lecture. " +
                "Ouvrir l’application pour vérifier l’accès.",
            errorType = BackupErrorType.PERMISSION
        )

    // One permission failure marks the whole section PERMISSION: 1 permission error plus 2 file
    // errors then give permissionErrorCount 3 in runBackup.
    private fun sectionErrorType(permissionErrorCount: Int): BackupErrorType =
        if (permissionErrorCount > 0) BackupErrorType.PERMISSION else BackupErrorType.FILE

    // A persistence failure overrides the copy status, so a file copied or skipped whose index
    // record was not saved becomes FAILED and stops the checkpoint from advancing. Bytes depend
    // only on the copy status, so such a copied file still reports its bytes.
    private fun CopyFileResult.toMediaBackupResult(sourceId: Long) =
        MediaBackupResult(
            sourceId = sourceId,
            status = when {
                statePersistenceFailed -> MediaBackupResultStatus.FAILED
                status == CopyStatus.COPIED -> MediaBackupResultStatus.COPIED
                status == CopyStatus.SKIPPED -> MediaBackupResultStatus.SKIPPED_ALREADY_BACKED_UP
                else -> MediaBackupResultStatus.FAILED
            },
            bytesCopied = if (status == CopyStatus.COPIED) copiedBytes else 0L,
            errorType = errorType
        )

    // Writes every contact modified since the stored checkpoint into one VCF under an owned
    // temporary name, checks name and size, renames it to its final name, and for manual runs
    // promotes it in the manifest with its SHA-256. The contact checkpoint is saved only once the
    // final file exists and, for manual runs, is recorded.
    private fun exportModifiedContacts(
        destinationDirUri: Uri,
        destination: BackupDestination,
        checkpoints: DestinationBackupCheckpointStore,
        temporaryFiles: DestinationTemporaryFileStore,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?
    ): CopySectionResult {
        // A runtime READ_CONTACTS check; without it the section is one permission error and no
        // file is created.
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) {
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : autorisation refusée",
                errorType = BackupErrorType.PERMISSION
            )
        }

        val checkpoint = checkpoints.getLastCopiedContactCheckpoint()
        val contacts = dataDetector.getModifiedContactEntries(checkpoint)

        // Nothing modified: no file is created and the checkpoint stays as it was.
        if (contacts.isEmpty()) {
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 0,
                copiedBytes = 0L,
                message = "Contacts : aucun contact modifié"
            )
        }

        // The final name is derived from the current time; the temporary name is built from it
        // plus a random UUID.
        val backupName = filePreparer.buildContactsFileName(System.currentTimeMillis())
        val expectedName = filePreparer.buildOwnedTemporaryFileName(
            fileName = backupName,
            copyId = UUID.randomUUID().toString()
        )
        val fileUri = destination.createFile(
            destinationDirUri = destinationDirUri,
            fileName = expectedName,
            mimeType = "text/x-vcard"
        ) ?: return CopySectionResult(
            copiedCount = 0,
            skippedCount = 0,
            errorCount = 1,
            copiedBytes = 0L,
            message = "Contacts : impossible de créer le fichier VCF"
        )

        // A file that cannot be tracked is deleted straight away, so no untracked temporary is
        // left behind by this path.
        val trackedVcfFile = temporaryFiles.register(fileUri, expectedName)
        if (trackedVcfFile == null) {
            destination.deleteDocument(fileUri)
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : impossible de sécuriser le fichier temporaire"
            )
        }
        val trackedVcfId = sessionTransaction?.let {
            it.manifestStore.recordTemporary(it.sessionId, fileUri, expectedName)
        }
        // In a manual run the temporary must also be in the session manifest; otherwise it is
        // deleted and the section fails.
        if (sessionTransaction != null && trackedVcfId == null) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, null, null
            )
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : manifeste de session indisponible"
            )
        }

        val output = destination.openOutputStream(fileUri)
            ?: run {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedVcfFile,
                    sessionTransaction, trackedVcfId
                )
                return CopySectionResult(
                    copiedCount = 0,
                    skippedCount = 0,
                    errorCount = 1,
                    copiedBytes = 0L,
                    message = "Contacts : impossible d'écrire le fichier VCF"
                )
            }
        // The digest is only needed for the manifest proof, so it exists only in manual runs.
        val digest = if (sessionTransaction != null)
            MessageDigest.getInstance("SHA-256") else null
        val progress = try {
            output.use { rawOutput ->
                val hashedOutput = digest?.let { DigestOutputStream(rawOutput, it) }
                    ?: rawOutput
                // The coordinator walks the contacts with the checkpoint, update time and lookup
                // key selectors and calls the writer once per contact. Each writer call returns
                // the card bytes plus 1 for the newline separator: a 300-byte card returns 301.
                contactExportCoordinator.processEntries(
                    contacts,
                    checkpoint,
                    { it.updateTime },
                    { it.lookupKey },
                    { contact ->
                        if (!shouldContinue()) throw BackupCopyInterruptedException()
                        // A null descriptor raises IllegalStateException for this contact.
                        val descriptor = context.contentResolver.openAssetFileDescriptor(
                            contact.sourceUri,
                            "r"
                        ) ?: error("Impossible de lire la fiche contact.")
                        descriptor.use { assetDescriptor ->
                            assetDescriptor.createInputStream().use { input ->
                                copyInputStreamInChunks(
                                    input,
                                    hashedOutput,
                                    COPY_BUFFER_SIZE,
                                    shouldContinue
                                ).also {
                                    hashedOutput.write("\n".toByteArray(Charsets.UTF_8))
                                    hashedOutput.flush()
                                } + 1L
                            }
                        }
                    }
                )
            }
        } catch (error: CancellationException) {
            // Interruption and cancellation delete the temporary and rethrow, so the run stops;
            // permission and other failures delete it and end the section with one error.
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, sessionTransaction, trackedVcfId
            )
            throw error
        } catch (error: BackupCopyInterruptedException) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, sessionTransaction, trackedVcfId
            )
            throw error
        } catch (_: SecurityException) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, sessionTransaction, trackedVcfId
            )
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : autorisation retirée pendant l'export",
                errorType = BackupErrorType.PERMISSION
            )
        } catch (_: Exception) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, sessionTransaction, trackedVcfId
            )
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : erreur pendant l'écriture du fichier VCF"
            )
        }
        // Le fichier temporaire doit exister, porter le nom attendu et avoir la taille
        // écrite avant d'être renommé.
        val writtenTemporary = destination.inspectDocument(fileUri)
        if (writtenTemporary.status != DestinationDocumentStatus.FOUND) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, null, null
            )
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : validation du fichier VCF impossible"
            )
        }
        val writtenTemporaryMetadata = writtenTemporary.metadata
            ?: run {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedVcfFile, null, null
                )
                return CopySectionResult(
                    copiedCount = 0,
                    skippedCount = 0,
                    errorCount = 1,
                    copiedBytes = 0L,
                    message = "Contacts : validation du fichier VCF impossible"
                )
            }
        // The checks short-circuit in order: the name must still be the owned temporary name, the
        // size must match the bytes counted by the coordinator (a generated file has no source
        // size), and only then is the rename attempted.
        if (writtenTemporaryMetadata.displayName != expectedName ||
            validateCompletedCopy(
                expectedBytes = progress.copiedBytes,
                sourceBytes = null,
                destinationBytes = writtenTemporaryMetadata.size
            ) != BackupCopyValidationStatus.VALID ||
            destination.renameDocument(fileUri, backupName) == null
        ) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedVcfFile, null, null
            )
            return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : validation du fichier VCF impossible"
            )
        }

        // The URI returned by the rename is not used; the final file is looked up again by its
        // name.
        val finalVcfUri = destination.findChildDocumentByName(
            destinationDirUri,
            backupName
        ) ?: return CopySectionResult(
            copiedCount = 0,
            skippedCount = 0,
            errorCount = 1,
            copiedBytes = 0L,
            message = "Contacts : fichier final introuvable"
        )
        val finalVcfMetadata = destination.inspectDocument(finalVcfUri).metadata
            ?: return CopySectionResult(
                copiedCount = 0,
                skippedCount = 0,
                errorCount = 1,
                copiedBytes = 0L,
                message = "Contacts : fichier final non vérifiable"
            )
        if (sessionTransaction != null) {
            // Each byte becomes two lowercase hex digits, so SHA-256 gives 64 characters; the
            // digest covers exactly the bytes written through hashedOutput, newlines included.
            val sha256 = digest?.digest()?.joinToString("") { "%02x".format(it) }
                ?: return CopySectionResult(
                    copiedCount = 0,
                    skippedCount = 0,
                    errorCount = 1,
                    copiedBytes = 0L,
                    message = "Contacts : preuve de session indisponible"
                )
            // The manifest entry falls back to the counted bytes when the provider reports no
            // size; if promotion fails the final file is deleted and the checkpoint is not saved.
            if (!sessionTransaction.manifestStore.promoteTemporaryToFinal(
                    sessionId = sessionTransaction.sessionId,
                    temporaryId = trackedVcfId,
                    type = BackupSessionArtifactType.CONTACTS,
                    documentUri = finalVcfUri,
                    displayName = finalVcfMetadata.displayName,
                    size = finalVcfMetadata.size ?: progress.copiedBytes,
                    sha256 = sha256
                )
            ) {
                destination.deleteDocument(finalVcfUri)
                return CopySectionResult(
                    copiedCount = 0,
                    skippedCount = 0,
                    errorCount = 1,
                    copiedBytes = 0L,
                    message = "Contacts : enregistrement sécurisé de session impossible"
                )
            }
        }
        // The temporary record is dropped only after the final file is in place, so an earlier
        // failure leaves it for the next cleanup.
        temporaryFiles.remove(trackedVcfFile)
        if (sessionTransaction != null) {
            sessionTransaction.manifestStore.removeTemporary(
                sessionTransaction.sessionId, trackedVcfId
            )
        }
        // Saved last, after every check, so any failure above leaves the previous checkpoint and
        // these contacts are exported again next time.
        checkpoints.saveLastCopiedContactCheckpoint(progress.lastSafeCheckpoint)

        return CopySectionResult(
            copiedCount = progress.exportedCount,
            skippedCount = progress.pendingCount,
            errorCount = progress.errorCount,
            copiedBytes = progress.copiedBytes,
            message = buildContactsSectionMessage(progress)
        )
    }

    // Example: 5 exported, 0 errors and 2 pending give "Contacts : 5 exporté(s), 0 erreur(s), 2 en
    // attente de reprise, " followed by the formatted size; with none pending the pending part is
    // empty.
    private fun buildContactsSectionMessage(progress: ContactExportProgress): String {
        val pendingText = if (progress.pendingCount > 0) {
            ", ${progress.pendingCount} en attente de reprise"
        } else {
            ""
        }
        return "Contacts : ${progress.exportedCount} exporté(s), " +
            "${progress.errorCount} erreur(s)$pendingText, " +
            filePreparer.formatFileSize(progress.copiedBytes)
    }


    // Lists the folder once. The catalog gets name and size pairs plus index entries of this kind,
    // and destinationDocuments is keyed by display name, so among duplicate names the last listed
    // wins.
    private fun createMediaDeduplicationContext(
        kind: BackupMediaKind,
        destination: BackupDestination,
        destinationDirUri: Uri,
        indexedMedia: List<DestinationMediaIndexEntry>,
        indexStore: DestinationMediaIndexStore?
    ): MediaDeduplicationContext {
        val listing = destination.listChildDocumentsResult(destinationDirUri)
        val destinationDocuments = listing.documents
        return MediaDeduplicationContext(
            catalog = MediaDeduplicationCatalog(
                indexEntries = indexedMedia.filter { it.identity.kind == kind },
                destinationFiles = destinationDocuments.map {
                    DestinationMediaFile(it.displayName, it.size)
                }
            ),
            destinationDocuments = destinationDocuments.associateBy {
                it.displayName
            }.toMutableMap(),
            indexStore = indexStore,
            destinationListingAccessible = listing.isAccessible
        )
    }

    // Builds the media identity, lets the catalog decide skip, copy or unavailable, and on copy
    // registers the new file in the in-memory map, the catalog and the persistent index. Every
    // path reports fileProcessed once, either here or inside the copy functions.
    private fun copyMediaEntry(
        source: MediaBackupEntry,
        kind: BackupMediaKind,
        destinationDirUri: Uri,
        destination: BackupDestination,
        temporaryFiles: DestinationTemporaryFileStore,
        deduplication: MediaDeduplicationContext?,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?
    ): CopyFileResult {
        val identity = MediaIdentity(
            kind = kind,
            sourceId = source.mediaId,
            originalName = source.displayName,
            size = source.size,
            dateAdded = source.dateAdded,
            dateModified = source.dateModified,
            dateTaken = source.dateTaken
        )
        if (deduplication == null || !deduplication.destinationListingAccessible) {
            // Aucun nom n'a été décidé : une future sauvegarde doit donc réessayer.
            progressTracker.fileProcessed()
            return CopyFileResult(CopyStatus.ERROR, 0L)
        }
        var sourceHash: String? = null
        // Called by the catalog for a candidate name when content must be compared. A successful
        // source hash is cached in sourceHash and reused for later candidates; any unreadable or
        // missing side gives UNAVAILABLE.
        val decision = deduplication.catalog.decide(identity) { candidate ->
            val destinationFile = deduplication.destinationDocuments[candidate.name]
                ?: return@decide DestinationContentComparison.UNAVAILABLE
            val expectedHash = sourceHash ?: hashInputStream(
                contentResolverInput(source.sourceUri),
                shouldContinue
            ).also { sourceHash = it } ?: return@decide DestinationContentComparison.UNAVAILABLE
            val destinationHash = hashInputStream(
                destination.openInputStream(destinationFile.uri),
                shouldContinue
            ) ?: return@decide DestinationContentComparison.UNAVAILABLE
            if (expectedHash == destinationHash) DestinationContentComparison.MATCH
            else DestinationContentComparison.DIFFERENT
        }
        return when (decision) {
            is MediaDeduplicationDecision.Skip -> {
                // indexPersisted is true when the catalog reports the entry already persisted or a
                // new record succeeds; with no index store and no prior record the skip is flagged
                // as a persistence failure.
                val destinationFile =
                    deduplication.destinationDocuments[decision.destinationName]
                deduplication.catalog.register(
                    identity = identity,
                    destinationName = decision.destinationName,
                    destinationSize = destinationFile?.size
                )
                val indexPersisted = decision.indexAlreadyPersisted ||
                    (deduplication.indexStore?.record(
                        DestinationMediaIndexEntry(
                            identity = identity,
                            destinationName = decision.destinationName
                        )
                    ) == true)
                progressTracker.fileProcessed()
                CopyFileResult(
                    status = CopyStatus.SKIPPED,
                    copiedBytes = 0L,
                    destinationName = decision.destinationName,
                    statePersistenceFailed = !indexPersisted
                )
            }

            // The catalog could not confirm content, so the entry is an error and a later run
            // tries again.
            MediaDeduplicationDecision.VerificationUnavailable -> {
                progressTracker.fileProcessed()
                CopyFileResult(CopyStatus.ERROR, 0L)
            }

            is MediaDeduplicationDecision.Copy -> {
                // copyUriToDestination can still report SKIPPED if a file with the chosen name
                // exists; any result other than COPIED is returned unchanged, with no catalog or
                // index update.
                val result = copyUriToDestination(
                    sourceUri = source.sourceUri,
                    destinationDirUri = destinationDirUri,
                    destination = destination,
                    temporaryFiles = temporaryFiles,
                    fileName = decision.destinationName,
                    mimeType = source.mimeType,
                    progressTracker = progressTracker,
                    shouldContinue = shouldContinue,
                    sessionTransaction = sessionTransaction,
                    artifactType = if (kind == BackupMediaKind.PHOTO) BackupSessionArtifactType.PHOTO
                    else BackupSessionArtifactType.VIDEO,
                    mediaIndexKey = identity.stableIndexKey()
                )
                if (result.status != CopyStatus.COPIED) return result
                val finalName = result.destinationName ?: decision.destinationName
                val finalUri = result.destinationUri ?: destination.findChildDocumentByName(
                    destinationDirUri,
                    finalName
                )
                val finalMetadata = finalUri
                    ?.let { destination.inspectDocument(it).metadata }
                // If neither metadata nor a URI for the final file can be found, the copy result
                // is returned unchanged and the catalog and index are not updated; otherwise a
                // metadata record is built from the source size or the bytes copied.
                deduplication.destinationDocuments[finalName] = finalMetadata
                    ?: BackupDocumentMetadata(
                        uri = finalUri ?: return result,
                        displayName = finalName,
                        size = source.size ?: result.copiedBytes
                    )
                deduplication.catalog.register(
                    identity = identity,
                    destinationName = finalName,
                    destinationSize = finalMetadata?.size ?: result.copiedBytes
                )
                // Un échec d'indexation est signalé pour que ce média ne fasse pas
                // avancer le point de reprise.
                val indexRecorded = deduplication.indexStore?.record(
                    DestinationMediaIndexEntry(
                        identity = identity,
                        destinationName = finalName,
                        createdBySessionId = sessionTransaction?.sessionId
                    )
                ) == true
                result.copy(statePersistenceFailed = !indexRecorded)
            }
        }
    }

    // Failures to open become null, which hashInputStream turns into UNAVAILABLE; cancellation
    // still propagates.
    private fun contentResolverInput(uri: Uri): InputStream? = try {
        context.contentResolver.openInputStream(uri)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }


    // Checks shouldContinue before every read and throws BackupCopyInterruptedException when it
    // turns false. Returns lowercase hex, or null for a null stream or any read failure. Example:
    // a 600 KiB file takes at least three data reads of up to 256 KiB before read returns -1.
    private fun hashInputStream(
        inputStream: InputStream?,
        shouldContinue: () -> Boolean
    ): String? {
        if (inputStream == null) return null
        return try {
            inputStream.use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(HASH_BUFFER_SIZE)
                while (shouldContinue()) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        return digest.digest().joinToString("") { "%02x".format(it) }
                    }
                    digest.update(buffer, 0, read)
                }
                throw BackupCopyInterruptedException()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: BackupCopyInterruptedException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    // Copies each picked URI under its provider display name or a generated fallback. Only the
    // name check in copyUriToDestination prevents duplicates, so a document whose name already
    // exists in Documents is skipped whatever its content.
    private fun copySelectedDocuments(
        destinationDirUri: Uri,
        destination: BackupDestination,
        selectedDocumentUris: List<Uri>,
        temporaryFiles: DestinationTemporaryFileStore,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?
    ): CopySectionResult {
        var copiedCount = 0
        var skippedCount = 0
        var errorCount = 0
        var permissionErrorCount = 0
        var copiedBytes = 0L

        selectedDocumentUris.forEach { documentUri ->
            if (!shouldContinue()) throw BackupCopyInterruptedException()
            val originalName = getDisplayName(documentUri)
                ?: filePreparer.buildFallbackDocumentName(System.currentTimeMillis())

            // Falls back to a generic binary type when the provider reports none.
            val mimeType = context.contentResolver.getType(documentUri)
                ?: "application/octet-stream"

            val result = copyUriToDestination(
                sourceUri = documentUri,
                destinationDirUri = destinationDirUri,
                destination = destination,
                temporaryFiles = temporaryFiles,
                fileName = originalName,
                mimeType = mimeType,
                progressTracker = progressTracker,
                shouldContinue = shouldContinue,
                sessionTransaction = sessionTransaction,
                artifactType = BackupSessionArtifactType.DOCUMENT,
                mediaIndexKey = null
            )

            // Each URI lands in exactly one counter; permission errors only decide the section's
            // errorType.
            when (result.status) {
                CopyStatus.COPIED -> {
                    copiedCount++
                    copiedBytes += result.copiedBytes
                }
                CopyStatus.SKIPPED -> skippedCount++
                CopyStatus.ERROR -> {
                    errorCount++
                    if (result.errorType == BackupErrorType.PERMISSION) {
                        permissionErrorCount++
                    }
                }
            }
        }

        return CopySectionResult(
            copiedCount = copiedCount,
            skippedCount = skippedCount,
            errorCount = errorCount,
            copiedBytes = copiedBytes,
            message = "Documents : $copiedCount copié(s), $skippedCount ignoré(s), " +
                "$errorCount erreur(s), ${filePreparer.formatFileSize(copiedBytes)}",
            errorType = if (permissionErrorCount > 0) BackupErrorType.PERMISSION
            else BackupErrorType.FILE
        )
    }

    // Sanitizes the name and asks the folder for it: FOUND skips, INACCESSIBLE is an error because
    // the provider could not answer and the file is not assumed absent, MISSING proceeds to
    // copyMissingFile.
    private fun copyUriToDestination(
        sourceUri: Uri,
        destinationDirUri: Uri,
        destination: BackupDestination,
        temporaryFiles: DestinationTemporaryFileStore,
        fileName: String,
        mimeType: String?,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?,
        artifactType: BackupSessionArtifactType,
        mediaIndexKey: String?
    ): CopyFileResult {
        val safeFileName = filePreparer.sanitizeFileName(fileName)

        // Un échec du fournisseur est distingué d'une absence réelle du fichier.
        when (destination.findChildDocumentByNameResult(
            parentDocumentUri = destinationDirUri,
            fileName = safeFileName
        ).status) {
            DestinationDocumentStatus.FOUND -> {
                progressTracker.fileProcessed()
                return CopyFileResult(
                    status = CopyStatus.SKIPPED,
                    copiedBytes = 0L,
                    destinationName = safeFileName
                )
            }
            DestinationDocumentStatus.INACCESSIBLE -> {
                progressTracker.fileProcessed()
                return CopyFileResult(
                    status = CopyStatus.ERROR,
                    copiedBytes = 0L
                )
            }
            DestinationDocumentStatus.MISSING -> Unit
        }

        return copyMissingFile(
            sourceUri = sourceUri,
            destinationDirUri = destinationDirUri,
            destination = destination,
            temporaryFiles = temporaryFiles,
            safeFileName = safeFileName,
            mimeType = mimeType,
            progressTracker = progressTracker,
            shouldContinue = shouldContinue,
            sessionTransaction = sessionTransaction,
            artifactType = artifactType,
            mediaIndexKey = mediaIndexKey
        )
    }

    // Creates an owned temporary, records it locally and, for manual runs, in the manifest, then
    // streams the source into it. It checks the name and size, renames it to the final name and
    // promotes it in the manifest before dropping the temporary records. Each failure deletes the
    // temporary and returns ERROR.
    private fun copyMissingFile(
        sourceUri: Uri,
        destinationDirUri: Uri,
        destination: BackupDestination,
        temporaryFiles: DestinationTemporaryFileStore,
        safeFileName: String,
        mimeType: String?,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean,
        sessionTransaction: BackupSessionTransaction?,
        artifactType: BackupSessionArtifactType,
        mediaIndexKey: String?
    ): CopyFileResult {
        val expectedName = filePreparer.buildOwnedTemporaryFileName(
            fileName = safeFileName,
            copyId = UUID.randomUUID().toString()
        )

        val destinationFileUri = destination.createFile(
            destinationDirUri = destinationDirUri,
            fileName = expectedName,
            mimeType = mimeType ?: "application/octet-stream"
        )

        if (destinationFileUri == null) {
            progressTracker.fileProcessed()
            return CopyFileResult(
                status = CopyStatus.ERROR,
                copiedBytes = 0L
            )
        }

        // A temporary that cannot be recorded is deleted at once, so it never survives untracked.
        val trackedFile = temporaryFiles.register(
            documentUri = destinationFileUri,
            expectedName = expectedName
        )
        if (trackedFile == null) {
            destination.deleteDocument(destinationFileUri)
            progressTracker.fileProcessed()
            return CopyFileResult(CopyStatus.ERROR, 0L)
        }
        val trackedTemporaryId = sessionTransaction?.let {
            it.manifestStore.recordTemporary(
                sessionId = it.sessionId,
                documentUri = destinationFileUri,
                expectedName = expectedName
            )
        }
        if (sessionTransaction != null && trackedTemporaryId == null) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile, null, null
            )
            progressTracker.fileProcessed()
            return CopyFileResult(CopyStatus.ERROR, 0L)
        }

        return try {
            // Taille source lue avant la copie, pour valider ensuite le fichier écrit.
            val sourceBytes = getFileSize(sourceUri)
            val digest = if (sessionTransaction != null)
                MessageDigest.getInstance("SHA-256") else null
            // The source size was already read above; a null stream ends the copy with the
            // temporary deleted.
            val input = context.contentResolver.openInputStream(sourceUri)
            if (input == null) {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedFile,
                    sessionTransaction, trackedTemporaryId
                )
                progressTracker.fileProcessed()
                return CopyFileResult(
                    status = CopyStatus.ERROR,
                    copiedBytes = 0L
                )
            }

            // The already-opened input must be closed by hand here because the use blocks below
            // are not reached.
            val output = destination.openOutputStream(destinationFileUri)
            if (output == null) {
                input.close()
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedFile,
                    sessionTransaction, trackedTemporaryId
                )
                progressTracker.fileProcessed()
                return CopyFileResult(
                    status = CopyStatus.ERROR,
                    copiedBytes = 0L
                )
            }

            // The nested use blocks close the output, then the input; the returned count is the
            // bytes written, which progress has already received chunk by chunk.
            val copiedBytes = input.use { source ->
                output.use { rawOutput ->
                    val hashedOutput = digest?.let { DigestOutputStream(rawOutput, it) }
                        ?: rawOutput
                    copyStream(
                        input = source,
                        output = hashedOutput,
                        progressTracker = progressTracker,
                        shouldContinue = shouldContinue
                    )
                }
            }
            // Le temporaire doit être présent, porter le nom attendu et avoir la bonne taille.
            val temporaryDocument = destination.inspectDocument(destinationFileUri)
            val temporaryMetadata = temporaryDocument.metadata
            // Fails when the temporary is gone or inaccessible, its name changed, or
            // validateCompletedCopy rejects the written size against the counted bytes and the
            // source size when the provider reported one.
            if (
                temporaryDocument.status != DestinationDocumentStatus.FOUND ||
                temporaryMetadata?.displayName != expectedName ||
                validateCompletedCopy(
                    expectedBytes = copiedBytes,
                    sourceBytes = sourceBytes,
                    destinationBytes = temporaryMetadata?.size
                ) != BackupCopyValidationStatus.VALID
            ) {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedFile,
                    sessionTransaction, trackedTemporaryId
                )
                progressTracker.fileProcessed()
                return CopyFileResult(CopyStatus.ERROR, 0L)
            }

            val finalDestinationUri = destination.renameDocument(
                documentUri = destinationFileUri,
                newName = safeFileName
            ) ?: run {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedFile,
                    sessionTransaction, trackedTemporaryId
                )
                progressTracker.fileProcessed()
                return CopyFileResult(CopyStatus.ERROR, 0L)
            }

            // The final metadata may be null; names and sizes then fall back to the sanitized name
            // and the counted bytes.
            val finalMetadata = destination.inspectDocument(finalDestinationUri).metadata
            val sha256 = digest?.digest()?.joinToString("") {
                "%02x".format(it)
            }
            // Promotion needs the SHA-256 of the written bytes; if it fails the final file is
            // deleted and the entry is an error.
            if (sessionTransaction != null && trackedTemporaryId != null) {
                val promoted = sha256 != null &&
                    sessionTransaction.manifestStore.promoteTemporaryToFinal(
                        sessionId = sessionTransaction.sessionId,
                        temporaryId = trackedTemporaryId,
                        type = artifactType,
                        documentUri = finalDestinationUri,
                        displayName = finalMetadata?.displayName ?: safeFileName,
                        size = finalMetadata?.size ?: copiedBytes,
                        sha256 = sha256,
                        mediaIndexKey = mediaIndexKey
                    )
                if (!promoted) {
                    destination.deleteDocument(finalDestinationUri)
                    progressTracker.fileProcessed()
                    return CopyFileResult(CopyStatus.ERROR, 0L)
                }
            }
            // Temporary records are dropped only after rename and promotion succeed, so any
            // earlier exception leaves them for deletion below or for the next cleanup.
            temporaryFiles.remove(trackedFile)
            if (sessionTransaction != null && trackedTemporaryId != null) {
                sessionTransaction.manifestStore.removeTemporary(
                    sessionTransaction.sessionId, trackedTemporaryId
                )
            }
            progressTracker.fileProcessed()
            CopyFileResult(
                CopyStatus.COPIED,
                copiedBytes,
                destinationName = finalMetadata?.displayName ?: safeFileName,
                destinationUri = finalDestinationUri
            )
        } catch (error: CancellationException) {
            // Interruption and cancellation clean up and rethrow so the whole run stops;
            // SecurityException becomes a permission error, any other exception a file error.
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile,
                sessionTransaction, trackedTemporaryId
            )
            throw error
        } catch (error: BackupCopyInterruptedException) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile,
                sessionTransaction, trackedTemporaryId
            )
            throw error
        } catch (_: SecurityException) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile,
                sessionTransaction, trackedTemporaryId
            )
            progressTracker.fileProcessed()
            CopyFileResult(
                CopyStatus.ERROR,
                0L,
                errorType = BackupErrorType.PERMISSION
            )
        } catch (_: Exception) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile,
                sessionTransaction, trackedTemporaryId
            )
            progressTracker.fileProcessed()
            CopyFileResult(
                status = CopyStatus.ERROR,
                copiedBytes = 0L
            )
        }
    }

    // Routes every chunk's size to the tracker, which is how media and document copies feed byte
    // progress.
    private fun copyStream(
        input: InputStream,
        output: OutputStream,
        progressTracker: BackupProgressTracker,
        shouldContinue: () -> Boolean
    ): Long {
        return copyInputStreamInChunks(
            input,
            output,
            COPY_BUFFER_SIZE,
            shouldContinue,
            progressTracker::bytesCopied
        )
    }

    // Writes the given text through the same temporary, validate, rename and promote sequence as
    // file copies and returns whether the final file exists and, for manual runs, was recorded.
    private fun createTransactionalTextFile(
        destinationDirUri: Uri,
        destination: BackupDestination,
        temporaryFiles: DestinationTemporaryFileStore,
        fileName: String,
        text: String,
        sessionTransaction: BackupSessionTransaction?
    ): Boolean {
        val safeFileName = filePreparer.sanitizeFileName(fileName)
        val expectedName = filePreparer.buildOwnedTemporaryFileName(
            fileName = safeFileName,
            copyId = UUID.randomUUID().toString()
        )

        val fileUri = destination.createFile(
            destinationDirUri = destinationDirUri,
            fileName = expectedName,
            mimeType = "text/plain"
        ) ?: return false
        val trackedFile = temporaryFiles.register(fileUri, expectedName) ?: run {
            destination.deleteDocument(fileUri)
            return false
        }
        val trackedTemporaryId = sessionTransaction?.let {
            it.manifestStore.recordTemporary(it.sessionId, fileUri, expectedName)
        }
        if (sessionTransaction != null && trackedTemporaryId == null) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile, null, null
            )
            return false
        }
        // Sizes are checked in UTF-8 bytes, not characters: "é" counts as 2 bytes.
        val textBytes = text.toByteArray(Charsets.UTF_8)
        return try {
            val output = destination.openOutputStream(fileUri) ?: run {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedFile,
                    sessionTransaction, trackedTemporaryId
                )
                return false
            }
            output.use {
                it.write(textBytes)
                it.flush()
            }
            val temporaryDocument = destination.inspectDocument(fileUri)
            val temporaryMetadata = temporaryDocument.metadata
            val reportTemporaryValid =
                temporaryDocument.status == DestinationDocumentStatus.FOUND &&
                    temporaryMetadata?.displayName == expectedName &&
                    validateCompletedCopy(
                        expectedBytes = textBytes.size.toLong(),
                        sourceBytes = textBytes.size.toLong(),
                        destinationBytes = temporaryDocument.metadata?.size
                    ) == BackupCopyValidationStatus.VALID
            if (!reportTemporaryValid) {
                deleteTrackedTemporaryFile(
                    destination, temporaryFiles, trackedFile,
                    sessionTransaction, trackedTemporaryId
                )
                false
            } else {
                // The rename result only signals success; the final URI is looked up by name
                // below.
                destination.renameDocument(fileUri, safeFileName)
                    ?: run {
                        deleteTrackedTemporaryFile(
                            destination, temporaryFiles, trackedFile,
                            sessionTransaction, trackedTemporaryId
                        )
                        return false
                    }
                val finalUriAfterRename = destination.findChildDocumentByName(
                    destinationDirUri,
                    safeFileName
                ) ?: return false
                val finalMetadata = destination.inspectDocument(finalUriAfterRename).metadata
                    ?: return false
                if (sessionTransaction != null &&
                    !sessionTransaction.manifestStore.promoteTemporaryToFinal(
                        sessionId = sessionTransaction.sessionId,
                        temporaryId = trackedTemporaryId,
                        type = BackupSessionArtifactType.REPORT,
                        documentUri = finalUriAfterRename,
                        displayName = finalMetadata.displayName,
                        size = finalMetadata.size ?: textBytes.size.toLong(),
                        sha256 = hashForSessionProof(textBytes)
                    )
                ) {
                    destination.deleteDocument(finalUriAfterRename)
                    return false
                }
                temporaryFiles.remove(trackedFile)
                if (sessionTransaction != null) {
                    sessionTransaction.manifestStore.removeTemporary(
                        sessionTransaction.sessionId, trackedTemporaryId
                    )
                }
                true
            }
        } catch (error: CancellationException) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile,
                sessionTransaction, trackedTemporaryId
            )
            throw error
        } catch (_: Exception) {
            deleteTrackedTemporaryFile(
                destination, temporaryFiles, trackedFile, null, null
            )
            false
        }
    }

    // Returns null when the provider gives no cursor, has no display name column or returns no
    // row.
    private fun getDisplayName(uri: Uri): String? {
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        ) ?: return null

        return cursor.use {
            val nameColumnIndex =
                it.getColumnIndex(OpenableColumns.DISPLAY_NAME)

            if (
                nameColumnIndex >= 0 &&
                it.moveToFirst()
            ) {
                it.getString(nameColumnIndex)
            } else {
                null
            }
        }
    }

    // A missing column, no row, a null or negative size and any exception other than cancellation
    // all yield null, which validateCompletedCopy then receives as an unknown source size.
    private fun getFileSize(uri: Uri): Long? =
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                    cursor.getLong(index).takeIf { it >= 0L }
                } else {
                    null
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }

    // Walks every tracked temporary of this destination. A present file is deleted only under
    // strict conditions, a missing one just loses its record, and an inaccessible one is kept and
    // counted as failed.
    private fun cleanupTrackedTemporaryFiles(
        destination: BackupDestination,
        temporaryFiles: DestinationTemporaryFileStore
    ): TemporaryCleanupResult {
        var deletedCount = 0
        var failedCount = 0
        temporaryFiles.records().forEach { trackedFile ->
            val inspection = destination.inspectDocument(trackedFile.documentUri)
            when (inspection.status) {
                DestinationDocumentStatus.FOUND -> {
                    val metadata = inspection.metadata
                    // The name must still equal the recorded temporary name and match the owned
                    // temporary pattern; && short-circuits, so deleteDocument is called only when
                    // both hold.
                    val safeToDelete = metadata?.displayName == trackedFile.expectedName &&
                        filePreparer.isTechniphoneTemporaryFileName(trackedFile.expectedName) &&
                        destination.deleteDocument(trackedFile.documentUri)
                    if (safeToDelete) {
                        temporaryFiles.remove(trackedFile)
                        deletedCount++
                    } else {
                        failedCount++
                    }
                }
                // The file is already gone, so the record is dropped without counting as deleted
                // or failed.
                DestinationDocumentStatus.MISSING -> temporaryFiles.remove(trackedFile)
                DestinationDocumentStatus.INACCESSIBLE -> failedCount++
            }
        }
        return TemporaryCleanupResult(deletedCount, failedCount)
    }

    // Counts files in one folder whose names match the owned temporary pattern but whose URI
    // string is not among the tracked records.
    private fun detectUntrackedTemporaryFiles(
        destination: BackupDestination,
        directoryUri: Uri,
        trackedFiles: List<TrackedTemporaryFile>
    ): Int {
        val trackedUris = trackedFiles.mapTo(mutableSetOf()) { it.documentUri.toString() }
        return destination.listChildDocuments(directoryUri).count { document ->
            filePreparer.isTechniphoneTemporaryFileName(document.displayName) &&
                document.uri.toString() !in trackedUris
        }
    }

    // Records are removed only when deletion succeeded, so a temporary that could not be deleted
    // stays tracked for the next cleanup; with a null session the manifest is not touched.
    private fun deleteTrackedTemporaryFile(
        destination: BackupDestination,
        temporaryFiles: DestinationTemporaryFileStore,
        trackedFile: TrackedTemporaryFile,
        sessionTransaction: BackupSessionTransaction?,
        manifestTemporaryId: String?
    ) {
        if (destination.deleteDocument(trackedFile.documentUri)) {
            temporaryFiles.remove(trackedFile)
            sessionTransaction?.let {
                it.manifestStore.removeTemporary(it.sessionId, manifestTemporaryId)
            }
        }
    }

    // A runtime permission check through ContextCompat; only PERMISSION_GRANTED counts as granted.
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}
