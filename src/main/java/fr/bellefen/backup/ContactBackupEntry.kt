/*
 * Pairs a contact's lookup key and update time with its source Uri.
 */
package fr.bellefen.backup

import android.net.Uri

data class ContactBackupEntry(
    val lookupKey: String,
    val updateTime: Long,
    val sourceUri: Uri
)
