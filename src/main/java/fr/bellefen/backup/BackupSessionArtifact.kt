/*
 * Records one file a backup session produced: its expected name, size and hash, plus cleanup
 * flags.
 */
package fr.bellefen.backup

data class BackupSessionArtifact(
    val id: String,
    val type: BackupSessionArtifactType,
    val documentUri: String,
    val expectedName: String,
    val expectedSize: Long?,
    val sha256: String?,
    val mediaIndexKey: String? = null,
    val indexRemoved: Boolean = false,
    val fileDeleted: Boolean = false
)
