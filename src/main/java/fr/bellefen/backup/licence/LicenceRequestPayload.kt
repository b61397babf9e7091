/*
 * Carries a licence request and builds its JSON body by hand, escaping the three strings and
 * adding the version code and proof only when present.
 */
package fr.bellefen.backup.licence

data class LicenceRequestPayload(
    val codeLicence: String,
    val deviceIdPseudonyme: String,
    val appVersion: String,
    val proof: DeviceProofPayload? = null,
    val appVersionCode: Int? = null,
) {
    fun networkBody(): String {
        val proofFields = proof?.networkProof().orEmpty()
        // The fragment brings its own leading comma, or is empty when there is no version code.
        val versionCodeField = appVersionCode?.let { ",\"version_code\":$it" }.orEmpty()
        return "{\"code_licence\":\"${jsonEscape(codeLicence)}" +
            "\",\"device_id_pseudonyme\":\"${jsonEscape(deviceIdPseudonyme)}" +
            "\",\"app_version\":\"${jsonEscape(appVersion)}\"$versionCodeField$proofFields}"
    }
}
