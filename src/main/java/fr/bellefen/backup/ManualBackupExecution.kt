/*
 * Pure transition rules for the manual backup run state. Each function takes the current state
 * plus destination checks and returns the next state, or null when the move is not allowed. The
 * normal flow goes from an active state to STOP_REQUESTED, then PAUSED_BY_USER, then either
 * RESUMING or CANCEL_REQUESTED. Cancellation ends in CANCEL_CLEANUP or CANCEL_PENDING_DESTINATION.
 */
package fr.bellefen.backup

/**
 * Only ENQUEUED, RUNNING or RESUMING can be stopped, so a repeated stop on a stopping or paused
 * run returns null.
 */
internal fun stopRequestedState(current: ManualBackupRunState): ManualBackupRunState? =
    if (current == ManualBackupRunState.ENQUEUED || current == ManualBackupRunState.RUNNING || current == ManualBackupRunState.RESUMING) {
        ManualBackupRunState.STOP_REQUESTED
    } else {
        null
    }

internal fun pausedState(current: ManualBackupRunState): ManualBackupRunState? =
    if (current == ManualBackupRunState.STOP_REQUESTED) ManualBackupRunState.PAUSED_BY_USER else null

/**
 * Resuming needs the destination the run was paused on, and a null stored key never matches.
 */
internal fun resumingState(
    current: ManualBackupRunState,
    storedDestinationKey: String?,
    requestedDestinationKey: String,
): ManualBackupRunState? = if (current == ManualBackupRunState.PAUSED_BY_USER &&
    storedDestinationKey == requestedDestinationKey
) {
    ManualBackupRunState.RESUMING
} else {
    null
}

internal fun cancelRequestedState(current: ManualBackupRunState): ManualBackupRunState? =
    if (current == ManualBackupRunState.PAUSED_BY_USER) ManualBackupRunState.CANCEL_REQUESTED else null

/**
 * Never returns null. It gives CANCEL_CLEANUP only from a cancel state with a matching, accessible
 * destination; for example, CANCEL_PENDING_DESTINATION moves on once the destination is reachable
 * again.
 */
internal fun cancellationCleanupState(
    current: ManualBackupRunState,
    destinationMatches: Boolean,
    destinationAccessible: Boolean,
): ManualBackupRunState = if (current in setOf(
        ManualBackupRunState.CANCEL_REQUESTED,
        ManualBackupRunState.CANCEL_PENDING_DESTINATION,
        ManualBackupRunState.CANCEL_CLEANUP,
    ) && destinationMatches && destinationAccessible
) {
    ManualBackupRunState.CANCEL_CLEANUP
} else {
    ManualBackupRunState.CANCEL_PENDING_DESTINATION
}

internal fun isCancellationState(state: ManualBackupRunState): Boolean =
    state in setOf(
        ManualBackupRunState.CANCEL_REQUESTED,
        ManualBackupRunState.CANCEL_PENDING_DESTINATION,
        ManualBackupRunState.CANCEL_CLEANUP,
    )

/**
 * A null paused key never blocks, since it cannot equal the non-null automatic key.
 */
internal fun blocksAutomaticBackup(
    current: ManualBackupRunState,
    pausedDestinationKey: String?,
    automaticDestinationKey: String,
): Boolean = current in setOf(
    ManualBackupRunState.STOP_REQUESTED,
    ManualBackupRunState.PAUSED_BY_USER,
    ManualBackupRunState.RESUMING,
    ManualBackupRunState.CANCEL_REQUESTED,
    ManualBackupRunState.CANCEL_PENDING_DESTINATION,
    ManualBackupRunState.CANCEL_CLEANUP,
) && pausedDestinationKey == automaticDestinationKey

internal fun canResumeManualBackup(
    current: ManualBackupRunState,
    destinationMatches: Boolean,
    destinationAccessible: Boolean,
    permissionsAvailable: Boolean,
    documentsAccessible: Boolean,
    anotherBackupActive: Boolean,
): Boolean = current == ManualBackupRunState.PAUSED_BY_USER &&
    destinationMatches &&
    destinationAccessible &&
    permissionsAvailable &&
    documentsAccessible &&
    !anotherBackupActive

/**
 * Returns FOREGROUND_WORK_MANAGER for every SDK level, because sdkInt is not read.
 */
internal fun manualBackupEngineForSdk(
    @Suppress("UNUSED_PARAMETER")
    sdkInt: Int,
): ManualBackupEngine = ManualBackupEngine.FOREGROUND_WORK_MANAGER
