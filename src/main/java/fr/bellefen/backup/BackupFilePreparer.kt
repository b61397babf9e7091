/*
 * Declares the naming and formatting operations used for backups: sanitising names, building names
 * for media, contacts, reports, fallbacks and temporary copies, recognising temporary names, and
 * formatting sizes, durations and report dates, with every date-based method taking its time as a
 * Long argument.
 */
package fr.bellefen.backup

interface BackupFilePreparer {

    fun sanitizeFileName(fileName: String): String

    fun buildOwnedTemporaryFileName(fileName: String, copyId: String): String

    fun isTechniphoneTemporaryFileName(fileName: String): Boolean

    fun buildResumableTemporaryFileName(fileName: String): String

    fun buildTemporaryFileName(fileName: String, now: Long): String

    fun buildMediaFileName(mediaId: Long, displayName: String): String

    fun buildContactsFileName(now: Long): String

    fun buildReportFileName(now: Long): String

    fun buildFallbackDocumentName(now: Long): String

    fun formatFileSize(bytes: Long): String

    fun formatDuration(durationMillis: Long): String

    fun formatReportDate(time: Long): String

    fun formatReportTimeOnly(time: Long): String

    fun formatReportDateOnly(time: Long): String
}
