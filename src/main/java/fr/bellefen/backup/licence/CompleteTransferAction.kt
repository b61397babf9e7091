/*
 * Completes a transfer with the given token and holds the busy flag for the length of the call.
 */
package fr.bellefen.backup.licence

import androidx.compose.runtime.MutableState

internal suspend fun completeTransferAction(
    viewModel: LicenceViewModel,
    token: String,
    requestInProgress: MutableState<Boolean>,
    transferToken: MutableState<String?>,
) {
    requestInProgress.value = true
    try {
        viewModel.completeTransfer(token)
    } finally {
        // Whether the call returns or throws, the flag is dropped and the token is discarded.
        requestInProgress.value = false
        transferToken.value = null
    }
}
