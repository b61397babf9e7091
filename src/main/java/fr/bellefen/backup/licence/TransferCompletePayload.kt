/*
 * Builds the JSON body that completes a transfer, escaping each string field by hand.
 */
package fr.bellefen.backup.licence

data class TransferCompletePayload(
    val transferToken: String,
    val deviceIdPseudonyme: String,
    /// Version exacte de l'app.
    val appVersion: String,
    val proof: DeviceProofPayload? = null,
) {

    fun networkBody(): String {
        // No proof gives an empty fragment, so the body ends after app_version.
        val p = proof?.networkProof().orEmpty()
        return "{\"jeton_transfert\":\"" + jsonEscape(transferToken) +
            "\",\"device_id_pseudonyme\":\"" + jsonEscape(deviceIdPseudonyme) +
            "\",\"app_version\":\"" + jsonEscape(appVersion) + "\"" + p + "}"
    }
}
