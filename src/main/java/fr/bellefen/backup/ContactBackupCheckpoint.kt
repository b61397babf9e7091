/*
 * Marks a position in export order by update time, with the lookup key breaking ties.
 */
package fr.bellefen.backup

data class ContactBackupCheckpoint(
    val updateTime: Long,
    val lookupKey: String
)
