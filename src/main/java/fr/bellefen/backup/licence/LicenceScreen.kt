/*
 * Shows a Compose screen where a licence code is typed or scanned, then used to activate,
 * validate, check and download updates, or move the licence to another phone through a temporary
 * QR. The screen keeps its own input in remembered MutableState objects and reads
 * `viewModel.state` each time it recomposes. The top-level predicates decide which buttons are
 * enabled, based on the licence status, whether a usable code exists, and one shared
 * request-in-progress flag. Each click launches a suspend action in the composition's coroutine
 * scope and hands it the MutableState objects, so its results (cleared code, stored code, token,
 * message, busy flag) come back as state changes that redraw the screen.
 */
package fr.bellefen.backup.licence

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

@Composable
fun LicenceScreen(viewModel: LicenceViewModel) {
    val context = LocalContext.current
    // The actions take the states themselves, so each one can write back what it changes.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // `remember` has no key, so `storedLicenceCode()` is read only on first composition. After
    // that the stored code changes only when an action writes to `storedCodeState`.
    val storedCodeState = remember { mutableStateOf(viewModel.storedLicenceCode()) }
    var storedCode by storedCodeState
    val transferTokenState = remember { mutableStateOf<String?>(null) }
    var transferToken by transferTokenState
    val qrMessageState = remember { mutableStateOf<String?>(null) }
    var qrMessage by qrMessageState
    val requestInProgressState = remember { mutableStateOf(false) }
    var requestInProgress by requestInProgressState
    val scope = rememberCoroutineScope()
    // Both parsers run on the same scanned contents, and a valid licence QR wins over a valid
    // transfer QR. A licence match clears any pending transfer token, which disables the
    // complete-transfer button. A transfer match leaves the typed code untouched.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val licenceQr = parseLicenceQr(result.contents)
        val transferQr = parseTransferQr(result.contents)
        when {
            licenceQr is LicenceQrResult.Valid -> {
                code = licenceQr.code
                transferToken = null
                // Reads the view model state at scan time. If this phone already counts as
                // activated, the recognised-code hint is replaced by the activation notice.
                qrMessage = qrMessageForLicenceState(
                    message = "Code QR reconnu. Appuyez sur Activer pour continuer.",
                    state = viewModel.state
                )
            }
            transferQr is TransferQrResult.Valid -> {
                transferToken = transferQr.token
                qrMessage = "QR de transfert reconnu. Appuyez sur Activer ce téléphone avec le transfert."
            }
            else -> qrMessage = "QR code invalide ou provenant d’une autre application."
        }
    }
    val state = viewModel.state
    // The typed code is used when its normalised form is valid, otherwise the stored code is used.
    // This is why validate, update and transfer buttons can work with an empty field.
    val actionableCode = actionableLicenceCode(code, storedCode)
    val isActivatedOnThisPhone = isLicenceActivatedOnThisPhone(state)
    val transferTokenPresent = transferToken != null
    val validateEnabled = canValidateLicence(
        state = state,
        hasActionableCode = actionableCode != null,
        requestInProgress = requestInProgress
    )
    val updatesCheckEnabled = canCheckUpdates(
        state = state,
        hasActionableCode = actionableCode != null,
        requestInProgress = requestInProgress
    )
    val transferStartEnabled = canPrepareTransfer(
        state = state,
        hasActionableCode = actionableCode != null,
        requestInProgress = requestInProgress
    )
    val transferCompleteEnabled = canCompleteTransfer(
        transferToken = transferToken,
        requestInProgress = requestInProgress
    )

    // The log block reruns only when one of these keys changes. `isActivatedOnThisPhone` is
    // derived from `state.status`, so it needs no key of its own.
    LaunchedEffect(
        state.status,
        transferTokenPresent,
        validateEnabled,
        updatesCheckEnabled,
        transferStartEnabled,
        transferCompleteEnabled
    ) {
        debugLicenceUiLog("licence_screen_status=${state.status}")
        debugLicenceUiLog("licence_is_activated=$isActivatedOnThisPhone")
        debugLicenceUiLog("transfer_token_present=$transferTokenPresent")
        debugLicenceUiLog("transfer_qr_detected=${transferTokenPresent}")
        debugLicenceUiLog("button_validate_enabled=$validateEnabled")
        debugLicenceUiLog("button_updates_enabled=$updatesCheckEnabled")
        debugLicenceUiLog("button_transfer_start_enabled=$transferStartEnabled")
        debugLicenceUiLog("button_transfer_complete_enabled=$transferCompleteEnabled")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Licence")
        // The `when` has no else branch, so every status needs its own label.
        val statusLabel = when (state.status) {
            LicenceStatus.NOT_ACTIVATED -> "Non activée"
            LicenceStatus.ACTIVATED -> "Activée"
            LicenceStatus.DEVICE_ALREADY_ACTIVATED -> "Déjà activée sur un autre téléphone"
            LicenceStatus.DEVICE_ALREADY_ASSOCIATED -> "Téléphone déjà associé"
            LicenceStatus.REVOKED -> "Licence révoquée"
            LicenceStatus.LICENCE_UNAVAILABLE -> "Licence indisponible"
            LicenceStatus.VERIFICATION_UNAVAILABLE -> "Vérification impossible"
            LicenceStatus.TRANSFER_READY -> "Transfert prêt"
            LicenceStatus.TRANSFER_COMPLETED -> "Transfert terminé"
        }
        Text("Statut : $statusLabel")
        Text("Téléphone associé : ${state.maskedDeviceId}")
        Text("Version installée : ${viewModel.appVersion}")
        Text("Première activation : ${state.firstActivation ?: "—"}")
        Text("Fin des mises à jour : ${state.updatesEndDate ?: "—"}")
        Text(updatesEntitlementText(state))

        // Edits are stored raw. Normalisation happens only in the predicates and at activation
        // time.
        OutlinedTextField(
            code,
            { code = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Code de licence") },
            singleLine = true
        )
        Button(onClick = {
            scanLauncher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scannez le QR code de licence")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }) { Text("Scanner le QR de licence") }
        // The stored message is filtered again on every recomposition. Once activation succeeds,
        // an earlier scan hint turns into the activation notice, except for a transfer-recognised
        // hint, which is kept.
        qrMessageForLicenceState(qrMessage, state)?.let { Text(it) }

        // Enabling checks only the typed field, never the stored code. It also requires that no
        // request is running and that this phone is not already activated.
        Button(
            enabled = canActivateLicence(
                rawCode = code,
                state = state,
                requestInProgress = requestInProgress
            ),
            onClick = {
                val normalisedCode = normaliseLicenceCode(code)
                val formatValid = isLicenceCodeFormatValid(normalisedCode)
                debugLicenceUiLog("activate_button_clicked")
                debugLicenceUiLog("code_length=${code.length}")
                debugLicenceUiLog("normalized_code_length=${normalisedCode.length}")
                debugLicenceUiLog("code_has_prefix=${licenceCodeHasPrefix(normalisedCode)}")
                debugLicenceUiLog("code_segment_count=${licenceCodeSegmentCount(normalisedCode)}")
                debugLicenceUiLog("licence_format_valid=$formatValid")
                debugLicenceUiLog("code_hash12_before_viewmodel=${licenceCodeHash12(normalisedCode)}")
                Toast.makeText(context, "activation_call_started", Toast.LENGTH_SHORT).show()
                scope.launch {
                    // The states are passed themselves, so the action writes its changes back
                    // into the composable state.
                    activateLicenceAction(
                        isFormatValid = formatValid,
                        viewModel = viewModel,
                        submittedCode = normalisedCode,
                        qrMessage = qrMessageState,
                        requestInProgress = requestInProgressState,
                        transferToken = transferTokenState,
                        associatedLicenceCode = storedCodeState,
                        licenceCodeRaw = codeState
                    )
                }
            }
        ) {
            Text("Activer")
        }

        Button(
            enabled = validateEnabled,
            onClick = {
                actionableCode?.let { licenceCode ->
                    scope.launch {
                        validateLicenceAction(
                            viewModel = viewModel,
                            code = licenceCode,
                            requestInProgress = requestInProgressState,
                            associatedLicenceCode = storedCodeState,
                            transferToken = transferTokenState,
                            licenceCodeRaw = codeState
                        )
                    }
                }
            }
        ) {
            Text("Valider la licence")
        }
        Button(
            enabled = updatesCheckEnabled,
            onClick = {
                actionableCode?.let { licenceCode ->
                    scope.launch {
                        checkUpdatesAction(
                            viewModel = viewModel,
                            code = licenceCode,
                            requestInProgress = requestInProgressState
                        )
                    }
                }
            }
        ) {
            Text("Vérifier les mises à jour")
        }

        // The update details appear only when the server reports an update and the licence is
        // entitled. Downloading also requires a URL.
        if (state.updateAvailable && state.updatesEntitled) {
            Text("Mise à jour disponible : ${state.availableVersion ?: "version inconnue"}")
            state.publishedAt?.let { Text("Publiée le : $it") }
            state.releaseNotes?.let { Text("Notes : $it") }
            // Only the first 12 characters of the expected hash are shown.
            state.updateSha256?.let { Text("SHA-256 attendu : ${it.take(12)}…") }
            Button(
                enabled = !requestInProgress && state.updateDownloadUrl != null,
                onClick = {
                    scope.launch {
                        downloadUpdateAction(
                            viewModel = viewModel,
                            context = context,
                            requestInProgress = requestInProgressState
                        )
                    }
                }
            ) {
                Text("Télécharger et vérifier la mise à jour")
            }
            // One line of text for each download stage. NOT_STARTED explains that nothing is
            // installed automatically.
            when (state.updateDownloadStatus) {
                UpdateDownloadStatus.DOWNLOADING -> Text("Téléchargement contrôlé en cours…")
                UpdateDownloadStatus.VERIFIED -> Text("APK vérifiée : ${state.updateDownloadPath ?: "fichier prêt"}")
                UpdateDownloadStatus.HASH_MISMATCH -> Text("APK refusée : contrôle SHA-256 incorrect.")
                UpdateDownloadStatus.FAILED -> Text("Téléchargement impossible ou incomplet.")
                UpdateDownloadStatus.NOT_STARTED -> Text("Aucune installation automatique ne sera lancée.")
            }
            Text("Android demandera toujours une confirmation avant toute installation.")
        }

        Button(
            enabled = transferStartEnabled,
            onClick = {
                actionableCode?.let { licenceCode ->
                    scope.launch {
                        prepareTransferAction(
                            viewModel = viewModel,
                            code = licenceCode,
                            requestInProgress = requestInProgressState,
                            associatedLicenceCode = storedCodeState,
                            transferToken = transferTokenState,
                            licenceCodeRaw = codeState
                        )
                    }
                }
            }
        ) {
            Text("Préparer le transfert sécurisé")
        }

        // The bitmap is built from scratch whenever this block recomposes with a payload, since
        // the result is not remembered.
        state.qrPayload?.let { payload ->
            Text("QR temporaire de transfert")
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    bitmap = createTransferQrBitmap(payload).asImageBitmap(),
                    contentDescription = "QR de transfert temporaire",
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(maxWidth = 320.dp, maxHeight = 320.dp)
                        .aspectRatio(1f)
                )
            }
            Text("Valable jusqu’à : ${state.expiresAt ?: "—"}")
        }

        // Completing a transfer depends only on a scanned transfer token and the busy flag, not on
        // a licence code or the current status.
        Button(
            enabled = transferCompleteEnabled,
            onClick = {
                transferToken?.let { token ->
                    scope.launch {
                        completeTransferAction(
                            viewModel = viewModel,
                            token = token,
                            requestInProgress = requestInProgressState,
                            transferToken = transferTokenState
                        )
                    }
                }
            }
        ) {
            Text("Activer ce téléphone avec le transfert")
        }

        // When the state has no message, the fallback reassures the user that local backups are
        // unaffected by the licence.
        Text(state.message ?: "Les sauvegardes locales ne seront jamais supprimées ni bloquées par la licence.")
    }
}

/**
 * Branch order matters. Included updates win first, then an activated or transferred status means
 * renewal. Otherwise, a message containing the renewal phrase with no entitlement also means
 * renewal. For example, NOT_ACTIVATED with that message and `updatesEntitled` false gives the
 * renewal text, but with `updatesEntitled` true it falls through to the first-year text.
 */
fun updatesEntitlementText(state: LicenceState): String = when {
    state.updatesIncluded -> "Mises à jour : Incluses"
    state.status == LicenceStatus.ACTIVATED || state.status == LicenceStatus.TRANSFER_COMPLETED ->
        "Mises à jour : Renouvellement nécessaire"
    state.message?.contains("Renouvellement nécessaire") == true && !state.updatesEntitled ->
        "Mises à jour : Renouvellement nécessaire"
    else -> "Mises à jour : première année incluse après activation"
}

/**
 * TRANSFER_READY does not clear the code, even though `isLicenceActivatedOnThisPhone` treats it as
 * activated.
 */
fun shouldClearLicenceCodeAfterActivation(state: LicenceState): Boolean =
    state.status == LicenceStatus.ACTIVATED || state.status == LicenceStatus.TRANSFER_COMPLETED

/**
 * For example, currentCode "ABC" with status REVOKED returns "ABC", while status ACTIVATED returns
 * an empty string.
 */
fun licenceCodeAfterActivationAttempt(currentCode: String, state: LicenceState): String =
    if (shouldClearLicenceCodeAfterActivation(state)) "" else currentCode

/**
 * The `when` is exhaustive over all nine statuses without an else branch. A new status fails to
 * compile until it is classified here.
 */
fun isLicenceActivatedOnThisPhone(state: LicenceState): Boolean = when (state.status) {
    LicenceStatus.ACTIVATED,
    LicenceStatus.TRANSFER_READY,
    LicenceStatus.TRANSFER_COMPLETED -> true
    LicenceStatus.NOT_ACTIVATED,
    LicenceStatus.DEVICE_ALREADY_ACTIVATED,
    LicenceStatus.DEVICE_ALREADY_ASSOCIATED,
    LicenceStatus.REVOKED,
    LicenceStatus.LICENCE_UNAVAILABLE,
    LicenceStatus.VERIFICATION_UNAVAILABLE -> false
}

/**
 * A valid typed code is returned in its normalised form. The stored code is returned as it is,
 * without normalising or a format check. For example, raw "" with stored "X" gives "X"; an invalid
 * raw code with stored null or blank gives null.
 */
fun actionableLicenceCode(rawCode: String, associatedCode: String?): String? {
    val normalisedCode = normaliseLicenceCode(rawCode)
    return when {
        isLicenceCodeFormatValid(normalisedCode) -> normalisedCode
        !associatedCode.isNullOrBlank() -> associatedCode
        else -> null
    }
}

/**
 * This is the only predicate that looks at the raw field rather than the actionable code. A stored
 * code alone cannot enable activation.
 */
fun canActivateLicence(
    rawCode: String,
    state: LicenceState,
    requestInProgress: Boolean
): Boolean = isLicenceCodeFormatValid(normaliseLicenceCode(rawCode)) &&
    !requestInProgress &&
    !isLicenceActivatedOnThisPhone(state)

/**
 * The phone must count as activated, which includes TRANSFER_READY and TRANSFER_COMPLETED. A
 * usable code must exist and no request may be running.
 */
fun canValidateLicence(
    state: LicenceState,
    hasActionableCode: Boolean,
    requestInProgress: Boolean
): Boolean = isLicenceActivatedOnThisPhone(state) &&
    hasActionableCode &&
    !requestInProgress

/**
 * Returns the same result as `canValidateLicence` for every input, so these buttons enable and
 * disable together.
 */
fun canCheckUpdates(
    state: LicenceState,
    hasActionableCode: Boolean,
    requestInProgress: Boolean
): Boolean = canValidateLicence(
    state = state,
    hasActionableCode = hasActionableCode,
    requestInProgress = requestInProgress
)

/**
 * Also identical to `canValidateLicence`, so preparing a transfer requires the same activated
 * state and usable code.
 */
fun canPrepareTransfer(
    state: LicenceState,
    hasActionableCode: Boolean,
    requestInProgress: Boolean
): Boolean = canValidateLicence(
    state = state,
    hasActionableCode = hasActionableCode,
    requestInProgress = requestInProgress
)

/**
 * A blank token counts as absent. The licence status is not checked.
 */
fun canCompleteTransfer(
    transferToken: String?,
    requestInProgress: Boolean
): Boolean = !transferToken.isNullOrBlank() && !requestInProgress

/**
 * A transfer-recognised message is kept even when activated. Any other message is overridden by
 * the activation notice once activated. A null message on a non-activated phone returns null, so
 * the screen shows no hint.
 */
fun qrMessageForLicenceState(message: String?, state: LicenceState): String? = when {
    message?.startsWith("QR de transfert reconnu") == true -> message
    isLicenceActivatedOnThisPhone(state) -> "Licence activée sur ce téléphone."
    else -> message
}

/**
 * All screen diagnostics go to one tag at debug level.
 */
internal fun debugLicenceUiLog(message: String) {
    Log.d("TechniphoneLicence", message)
}

// Renders the payload as a square black-on-white QR bitmap.
fun createTransferQrBitmap(payload: String, size: Int = 512): Bitmap {
    // `matrix[x, y]` is true for dark modules. The loops below read only the `size` by `size`
    // area, which is 512 by 512 = 262,144 pixels by default.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // In the BitMatrix, x is the column and y the row, which matches `setPixel(x, y)`, so
            // the image is not transposed.
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}
