/*
 * Builds the JSON text of a device challenge request by joining strings by hand, with each string
 * value passed through jsonEscape.
 */
package fr.bellefen.backup.licence

data class DeviceChallengeRequestPayload(
    val operation: String,
    val codeLicence: String?,
    val transferToken: String?,
    val deviceIdPseudonyme: String,
    val appVersion: String,
    val appVersionCode: Int? = null
) {
    // Sends the licence code when present, otherwise the transfer token.
    fun networkBody(): String {
        // If codeLicence and transferToken are both null, jeton_transfert is still sent, as an
        // empty string.
        val licenceJson = codeLicence?.let { ",\"code_licence\":\"${jsonEscape(it)}\"" } ?: ",\"jeton_transfert\":\"${jsonEscape(transferToken.orEmpty())}\""
        // When appVersionCode is null, version_code is left out; 12 gives ,"version_code":12
        // without quotes.
        val versionCodeJson = appVersionCode?.let { ",\"version_code\":$it" }.orEmpty()
        return "{\"operation\":\"${jsonEscape(operation)}\",\"device_id_pseudonyme\":\"${jsonEscape(deviceIdPseudonyme)}\",\"app_version\":\"${jsonEscape(appVersion)}\"$versionCodeJson$licenceJson}"
    }
}
