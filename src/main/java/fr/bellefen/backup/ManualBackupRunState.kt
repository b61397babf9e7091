/*
 * Lists every state a manual backup run can be stored in, from IDLE to FINISHED.
 */
package fr.bellefen.backup

enum class ManualBackupRunState {
    IDLE,
    ENQUEUED,
    RUNNING,
    STOP_REQUESTED,
    PAUSED_BY_USER,
    CANCEL_REQUESTED,
    CANCEL_PENDING_DESTINATION,
    CANCEL_CLEANUP,
    CANCELLED,
    RESUMING,
    SUCCESS,
    FAILED,
    FINISHED
}
