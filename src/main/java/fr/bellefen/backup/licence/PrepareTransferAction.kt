/*
 * Prepares a licence transfer and records the code as associated when the state becomes
 * TRANSFER_READY.
 */
package fr.bellefen.backup.licence

import androidx.compose.runtime.MutableState

internal suspend fun prepareTransferAction(
    viewModel: LicenceViewModel,
    code: String,
    requestInProgress: MutableState<Boolean>,
    associatedLicenceCode: MutableState<String?>,
    transferToken: MutableState<String?>,
    licenceCodeRaw: MutableState<String>,
) {
    requestInProgress.value = true
    try {
        viewModel.prepareTransfer(code)
        if (viewModel.state.status == LicenceStatus.TRANSFER_READY) {
            associatedLicenceCode.value = code
        }
    } finally {
        requestInProgress.value = false
    }
    // These resets come after the finally block, so they run only when prepareTransfer returns
    // normally; the typed code is emptied.
    transferToken.value = null
    licenceCodeRaw.value = ""
}
