package fr.bellefen.backup

/** Instantané de progression émis par la session de sauvegarde. */
data class BackupProgress(
    /** Nombre de fichiers terminés dans cette session : photos, vidéos et documents. */
    val processedFiles: Int,
    val copiedBytes: Long
)
