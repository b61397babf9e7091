/*
 * Pairs an access status with a message; the Boolean constructor maps true to READY and false to
 * READ_FAILED.
 */
package fr.bellefen.backup

data class DestinationAccessResult(
    val status: DestinationAccessStatus,
    val message: String
) {
    constructor(
        isAccessible: Boolean,
        message: String
    ) : this(
        status = if (isAccessible) DestinationAccessStatus.READY else DestinationAccessStatus.READ_FAILED,
        message = message
    )

    val isAccessible: Boolean
        get() = status == DestinationAccessStatus.READY
}
