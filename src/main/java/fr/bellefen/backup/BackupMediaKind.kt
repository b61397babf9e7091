package fr.bellefen.backup

/** Origine technique d'un média lors de la sauvegarde. */
enum class BackupMediaKind {
    /**
     * PHOTO and VIDEO map to the includePhotos and includeVideos selection flags.
     */
    PHOTO,
    VIDEO
}
