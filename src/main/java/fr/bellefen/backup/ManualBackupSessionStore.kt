/*
 * Persists one active manual backup session, with its destination, content options and document
 * URIs, plus a run state, all under fixed shared-preference keys, so saving a new session replaces
 * the old one. Most transitions first check that the given session id is the active one. They then
 * let helpers such as stopRequestedState or resumingState choose the next state from the current
 * one, and report success only when the write commits. finishCancellation clears the session and
 * returns the state to IDLE. All methods that change state share one lock, which is a separate
 * object from the manifest store's lock.
 */
package fr.bellefen.backup

import android.content.Context
import android.net.Uri

class ManualBackupSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("techniphone_backup_state", Context.MODE_PRIVATE)

    /**
     * Any state other than ENQUEUED or RESUMING makes require throw IllegalArgumentException
     * before anything is written. An empty documentUris list is stored as an empty string.
     */
    fun savePending(
        session: ManualBackupSession,
        state: ManualBackupRunState
    ): Boolean = synchronized(lock) {
        require(state == ManualBackupRunState.ENQUEUED || state == ManualBackupRunState.RESUMING)
        preferences.edit()
            .putString("manual_backup_session_id", session.sessionId)
            .putString(KEY_DESTINATION_URI, session.destinationUri)
            .putString(KEY_DESTINATION_KEY, session.destinationKey)
            .putBoolean(KEY_INCLUDE_PHOTOS, session.includePhotos)
            .putBoolean(KEY_INCLUDE_VIDEOS, session.includeVideos)
            .putBoolean(KEY_INCLUDE_CONTACTS, session.includeContacts)
            .putString(
                KEY_DOCUMENT_URIS,
                session.documentUris.joinToString(separator = SEPARATOR)
            )
            .putString("manual_backup_run_state", state.name)
            .commit()
    }

    /**
     * A missing value, or a name that is not a ManualBackupRunState, makes valueOf fail or fall
     * back, and gives IDLE. This read takes no lock itself; the callers below hold it.
     */
    fun state(): ManualBackupRunState = runCatching {
        ManualBackupRunState.valueOf(
            preferences.getString("manual_backup_run_state", ManualBackupRunState.IDLE.name)
                ?: ManualBackupRunState.IDLE.name
        )
    }.getOrDefault(ManualBackupRunState.IDLE)

    /**
     * Returns false when the id is not active, when stopRequestedState gives null for the current
     * state, or when commit fails.
     */
    fun requestStop(sessionId: String): Boolean = synchronized(lock) {
        val activeId = activeSessionId()
        activeId == sessionId &&
            stopRequestedState(state())?.let { targetState ->
                preferences.edit()
                    .putString("manual_backup_run_state", targetState.name)
                    .commit()
            } ?: false
    }

    fun isStopRequested(sessionId: String): Boolean = synchronized(lock) {
        val activeId = activeSessionId()
        activeId == sessionId && state() == ManualBackupRunState.STOP_REQUESTED
    }

    fun markPaused(sessionId: String): Boolean = synchronized(lock) {
        val activeId = activeSessionId()
        activeId == sessionId &&
            pausedState(state())?.let { targetState ->
                preferences.edit()
                    .putString("manual_backup_run_state", targetState.name)
                    .commit()
            } ?: false
    }

    fun requestCancellation(sessionId: String): Boolean = synchronized(lock) {
        val activeId = activeSessionId()
        activeId == sessionId &&
            cancelRequestedState(state())?.let { targetState ->
                setState(targetState)
            } ?: false
    }

    /**
     * Returns null when no complete session is stored or its id differs. Otherwise
     * cancellationCleanupState always yields a state, which is returned only if it was written.
     */
    fun beginCancellation(
        sessionId: String,
        destinationKey: String,
        reachable: Boolean
    ): ManualBackupRunState? = synchronized(lock) {
        val session = readSession() ?: return@synchronized null
        if (session.sessionId != sessionId) {
            return@synchronized null
        }

        cancellationCleanupState(
            current = state(),
            destinationMatches = session.destinationKey == destinationKey,
            destinationAccessible = reachable
        ).takeIf(::setState)
    }

    /**
     * Removes every session key and sets IDLE in a single commit, so readSession returns null
     * afterwards.
     */
    fun finishCancellation(sessionId: String): Boolean = synchronized(lock) {
        if (activeSessionId() != sessionId) {
            return@synchronized false
        }

        preferences.edit()
            .remove("manual_backup_session_id")
            .remove(KEY_DESTINATION_URI)
            .remove(KEY_DESTINATION_KEY)
            .remove(KEY_INCLUDE_PHOTOS)
            .remove(KEY_INCLUDE_VIDEOS)
            .remove(KEY_INCLUDE_CONTACTS)
            .remove(KEY_DOCUMENT_URIS)
            .putString("manual_backup_run_state", ManualBackupRunState.IDLE.name)
            .commit()
    }

    /**
     * Matches on destination key only, not session id. The session is returned only when
     * resumingState gives a state and setState writes it.
     */
    fun beginResume(destinationKey: String): ManualBackupSession? = synchronized(lock) {
        val session = readSession()
        session?.takeIf {
            resumingState(
                current = state(),
                storedDestinationKey = it.destinationKey,
                requestedDestinationKey = destinationKey
            )?.let(::setState) == true
        }
    }

    /**
     * The listed stop, pause, cancel and finished states are never moved back to RUNNING. Any
     * other state, such as ENQUEUED or RESUMING, becomes RUNNING.
     */
    fun markRunning(sessionId: String): Boolean = synchronized(lock) {
        val activeId = activeSessionId()
        activeId == sessionId &&
            when (state()) {
                ManualBackupRunState.STOP_REQUESTED,
                ManualBackupRunState.PAUSED_BY_USER,
                ManualBackupRunState.CANCEL_REQUESTED,
                ManualBackupRunState.CANCEL_PENDING_DESTINATION,
                ManualBackupRunState.CANCEL_CLEANUP,
                ManualBackupRunState.SUCCESS,
                ManualBackupRunState.FAILED -> false

                else -> setState(ManualBackupRunState.RUNNING)
            }
    }

    /**
     * Writes SUCCESS or FAILED from any current state, once the id matches.
     */
    fun markCompleted(
        sessionId: String,
        succeeded: Boolean
    ): Boolean = synchronized(lock) {
        if (activeSessionId() != sessionId) {
            return@synchronized false
        }

        setState(
            if (succeeded) {
                ManualBackupRunState.SUCCESS
            } else {
                ManualBackupRunState.FAILED
            }
        )
    }

    /**
     * Builds the checkpoint key from the automatic backup's URI and compares it with the stored
     * key in blocksAutomaticBackup.
     */
    fun isPausedForDestination(destinationUri: Uri): Boolean = synchronized(lock) {
        blocksAutomaticBackup(
            current = state(),
            pausedDestinationKey = preferences.getString(KEY_DESTINATION_KEY, null),
            automaticDestinationKey = LocalBackupDestination.buildCheckpointKey(destinationUri)
        )
    }

    fun readSession(): ManualBackupSession? {
        val sessionId = activeSessionId() ?: return null
        val destinationUri = preferences.getString(KEY_DESTINATION_URI, null) ?: return null
        val destinationKey = preferences.getString(KEY_DESTINATION_KEY, null) ?: return null
        val documentUris = preferences.getString(KEY_DOCUMENT_URIS, null)
            ?.takeIf { it.isNotEmpty() }
            ?.split(SEPARATOR)
            ?: emptyList()
        return ManualBackupSession(
            sessionId = sessionId,
            destinationUri = destinationUri,
            destinationKey = destinationKey,
            includePhotos = preferences.getBoolean(KEY_INCLUDE_PHOTOS, false),
            includeVideos = preferences.getBoolean(KEY_INCLUDE_VIDEOS, false),
            includeContacts = preferences.getBoolean(KEY_INCLUDE_CONTACTS, false),
            documentUris = documentUris
        )
    }

    private fun activeSessionId(): String? = preferences.getString("manual_backup_session_id", null)

    private fun setState(state: ManualBackupRunState): Boolean =
        preferences.edit().putString("manual_backup_run_state", state.name).commit()

    private companion object {
        val lock = Any()

        const val KEY_DESTINATION_URI = "manual_backup_resume_destination_uri"
        const val KEY_DESTINATION_KEY = "manual_backup_resume_destination_key"
        const val KEY_INCLUDE_PHOTOS = "manual_backup_resume_photos"
        const val KEY_INCLUDE_VIDEOS = "manual_backup_resume_videos"
        const val KEY_INCLUDE_CONTACTS = "manual_backup_resume_contacts"
        const val KEY_DOCUMENT_URIS = "manual_backup_resume_document_uris"

        // ASCII unit separator, used to join the stored document URIs
        const val SEPARATOR = "\u001F"
    }
}
