/*
 * Runs licence activation from the UI: it rejects a badly formatted code with a message, otherwise
 * calls the view model and copies the outcome into Compose state.
 */
package fr.bellefen.backup.licence

import androidx.compose.runtime.MutableState

internal suspend fun activateLicenceAction(
    isFormatValid: Boolean,
    viewModel: LicenceViewModel,
    submittedCode: String,
    qrMessage: MutableState<String?>,
    requestInProgress: MutableState<Boolean>,
    transferToken: MutableState<String?>,
    associatedLicenceCode: MutableState<String?>,
    licenceCodeRaw: MutableState<String>,
) {
    // A bad format only sets the message, so no request starts and the busy flag is left
    // unchanged.
    if (!isFormatValid) {
        qrMessage.value = "Code licence invalide"
        return
    }
    debugLicenceUiLog("activation_call_started")
    requestInProgress.value = true
    qrMessage.value = "Activation en cours…"
    try {
        viewModel.activateLicence(submittedCode)
        transferToken.value = null
        if (isLicenceActivatedOnThisPhone(viewModel.state)) {
            associatedLicenceCode.value = submittedCode
        }
        licenceCodeRaw.value = licenceCodeAfterActivationAttempt(licenceCodeRaw.value, viewModel.state)
    } finally {
        // Runs even if activateLicence throws, so the busy flag and progress message are cleared
        // after every attempt.
        requestInProgress.value = false
        qrMessage.value = null
    }
}
