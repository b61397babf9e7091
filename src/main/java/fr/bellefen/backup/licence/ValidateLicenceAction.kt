/*
 * Validates a licence code through the view model and records it as associated when the state
 * shows the licence is activated on this phone.
 */
package fr.bellefen.backup.licence

import androidx.compose.runtime.MutableState

internal suspend fun validateLicenceAction(
    viewModel: LicenceViewModel,
    code: String,
    requestInProgress: MutableState<Boolean>,
    associatedLicenceCode: MutableState<String?>,
    transferToken: MutableState<String?>,
    licenceCodeRaw: MutableState<String>,
) {
    requestInProgress.value = true
    try {
        viewModel.validateLicence(code)
        if (isLicenceActivatedOnThisPhone(viewModel.state)) {
            associatedLicenceCode.value = code
        }
    } finally {
        requestInProgress.value = false
    }
    // Unlike the busy flag, these updates are skipped if validateLicence throws; the typed code is
    // recomputed from the old text and the new state.
    transferToken.value = null
    licenceCodeRaw.value = licenceCodeAfterActivationAttempt(licenceCodeRaw.value, viewModel.state)
}
