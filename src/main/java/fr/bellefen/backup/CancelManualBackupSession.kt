/*
 * Suspending entry point that hands cancellation of one manual backup session to a new
 * coordinator.
 */
package fr.bellefen.backup

import android.content.Context

suspend fun cancelManualBackupSession(
    context: Context,
    sessionId: String,
): ManualBackupCancellationResult =
    ManualBackupCancellationCoordinator(context).cancel(sessionId)
