/*
 * Holds the licence server's answer on activation, update entitlement and status.
 */
package fr.bellefen.backup.licence

import java.time.LocalDate

data class LicenceApiResponse(
    val activationValid: Boolean,
    val updatesIncluded: Boolean,
    val updatesEndDate: LocalDate?,
    val licenceStatus: String,
)
