/*
 * Raises the in-progress flag around checkUpdates; finally clears it even when the call throws or
 * is cancelled.
 */
package fr.bellefen.backup.licence

import androidx.compose.runtime.MutableState

internal suspend fun checkUpdatesAction(
    viewModel: LicenceViewModel,
    code: String,
    requestInProgress: MutableState<Boolean>,
) {
    requestInProgress.value = true
    try {
        viewModel.checkUpdates(code)
    } finally {
        requestInProgress.value = false
    }
}
