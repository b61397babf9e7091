package fr.bellefen.backup.licence

/** Résultat d’un test de connexion au serveur de licences. */
enum class LicenceConnectionState {
    /**
     * Server reached and answered.
     */
    SERVER_AVAILABLE,
    SERVER_UNAVAILABLE,
    /**
     * Distinct from SERVER_UNAVAILABLE: the device itself has no connectivity.
     */
    NO_INTERNET,
}
