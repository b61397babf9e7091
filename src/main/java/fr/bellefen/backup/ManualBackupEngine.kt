/*
 * Execution mechanisms a manual backup can run under.
 */
package fr.bellefen.backup

enum class ManualBackupEngine {
    USER_INITIATED_JOB,
    FOREGROUND_WORK_MANAGER,
}
