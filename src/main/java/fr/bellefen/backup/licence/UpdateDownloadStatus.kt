package fr.bellefen.backup.licence

/// Etat du telechargement d'une mise a jour et de la verification
/// d'integrite.
enum class UpdateDownloadStatus {
    /// Aucun telechargement lance.
    NOT_STARTED,

    /// Telechargement en cours.
    DOWNLOADING,

    /// Fichier telecharge + somme SHA-256 calculee identique au
    /// SHA-256 publie.
    VERIFIED,

    /// Fichier telecharge mais somme DIFFERENTE du SHA-256 publie.
    HASH_MISMATCH,

    /// Echec du telechargement ou de la verification.
    FAILED,
}
