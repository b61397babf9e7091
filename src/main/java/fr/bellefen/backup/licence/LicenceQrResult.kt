package fr.bellefen.backup.licence

/** What parseLicenceQr reads from a scanned licence QR. */
sealed class LicenceQrResult {
    data class Valid(val code: String) : LicenceQrResult()
    /**
     * Invalid carries no reason, so every unreadable QR looks the same to the caller.
     */
    data object Invalid : LicenceQrResult()
}

/** What parseTransferQr reads from a scanned transfer QR. */
sealed class TransferQrResult {
    data class Valid(val token: String) : TransferQrResult()
    data object Invalid : TransferQrResult()
}
