/*
 * Keeps one Compose-observable licence state, first loaded from the repository's restoreState().
 * Each suspending action runs one repository call on the IO dispatcher and replaces the whole
 * state with the LicenceState it returns. Activation normalises the code and checks its format
 * locally before any repository call. It logs only lengths, counts, a prefix flag and
 * licenceCodeHash12 output, never the code itself. An update download first marks the state as
 * downloading, then hands that state to the repository.
 */
package fr.bellefen.backup.licence

import android.util.Log

import androidx.compose.runtime.mutableStateOf

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LicenceViewModel(
    private val repository: LicenceRepository,
    val appVersion: String,
    private val appVersionCode: Int? = null,
) {
    /**
     * restoreState() runs once, on the thread that builds the view model. Being MutableState,
     * reads of state in composition recompose after each setState.
     */
    private var stateHolder = mutableStateOf(repository.restoreState())

    val state: LicenceState
        get() = stateHolder.value

    fun storedLicenceCode(): String? = repository.storedLicenceCode()

    suspend fun activateLicence(code: String) {
        // The repository receives the normalised code, while the raw code is used only for the
        // length log.
        val normalizedCode = normaliseLicenceCode(code)

        debugLog("activate_viewmodel_entered")
        debugLog("code_length=${code.length}")
        debugLog("normalized_code_length=${normalizedCode.length}")
        debugLog("code_has_prefix=${licenceCodeHasPrefix(normalizedCode)}")
        debugLog("code_segment_count=${licenceCodeSegmentCount(normalizedCode)}")
        val formatValid = isLicenceCodeFormatValid(normalizedCode)
        debugLog("licence_format_valid=$formatValid")

        // A badly formed code never reaches the repository. The state is replaced by NOT_ACTIVATED
        // with a message, dropping all earlier fields.
        if (!formatValid) {
            setState(
                LicenceState(
                    status = LicenceStatus.NOT_ACTIVATED,
                    message = "Code licence invalide",
                ),
            )
            return
        }

        debugLog("activate_repository_called")
        debugLog("code_hash12_before_repository=${licenceCodeHash12(normalizedCode)}")

        // The blocking repository work runs on IO, and setState runs only after withContext
        // returns, back on the caller's context.
        val result = withContext(Dispatchers.IO) {
            repository.activate(
                code = normalizedCode,
                appVersion = appVersion,
            )
        }
        setState(result)
    }

    suspend fun validateLicence(code: String) {
        val result = withContext(Dispatchers.IO) {
            // Unlike activateLicence, the code goes to the repository as given, with no
            // normalisation or format check.
            repository.validate(code, appVersion)
        }
        setState(result)
    }

    /**
     * Alias for [activateLicence].
     */
    suspend fun activate(code: String) {
        activateLicence(code)
    }

    suspend fun validate(code: String) {
        validateLicence(code)
    }

    /**
     * Checks for a newer build and stores the resulting state.
     */
    suspend fun checkUpdates(code: String) {
        val result = withContext(Dispatchers.IO) {
            repository.checkUpdates(
                code = code,
                appVersion = appVersion,
                appVersionCode = appVersionCode,
            )
        }
        setState(result)
    }

    /**
     * Marks the download as in progress, then lets the repository download and verify
     * the update into [targetDirectory].
     */
    suspend fun downloadVerifiedUpdate(targetDirectory: File) {
        // copy keeps every other field and changes only the download status and message.
        setState(
            state.copy(
                updateDownloadStatus = UpdateDownloadStatus.DOWNLOADING,
                message = "Téléchargement de la mise à jour en cours…",
            ),
        )
        val result = withContext(Dispatchers.IO) {
            // The repository reads the state just set, so it sees DOWNLOADING.
            repository.downloadVerifiedUpdate(state, targetDirectory)
        }
        setState(result)
    }

    suspend fun prepareTransfer(code: String) {
        val result = withContext(Dispatchers.IO) {
            repository.prepareTransfer(code, appVersion)
        }
        setState(result)
    }

    suspend fun completeTransfer(token: String) {
        val result = withContext(Dispatchers.IO) {
            repository.completeTransfer(token, appVersion)
        }
        setState(result)
    }

    private fun setState(state: LicenceState) {
        // The whole state is swapped, so whichever call finishes last decides it.
        stateHolder.value = state
    }

    private fun debugLog(message: String) {
        // Any Throwable from Log.d is swallowed, so logging never interrupts activation.
        try {
            Log.d(LOG_TAG, message)
        } catch (_: Throwable) {
            // Logging failures are ignored.
        }
    }

    private companion object {
        const val LOG_TAG = "TechniphoneLicence"
    }
}
