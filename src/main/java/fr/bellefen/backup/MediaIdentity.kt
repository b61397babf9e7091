package fr.bellefen.backup

/** Source media metadata used to recognise an item already present at the destination. */
data class MediaIdentity(
    val kind: BackupMediaKind,
    val sourceId: Long,
    val originalName: String,
    val size: Long?,
    val dateAdded: Long?,
    val dateModified: Long?,
    val dateTaken: Long?,
)
