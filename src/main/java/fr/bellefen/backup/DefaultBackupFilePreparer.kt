/*
 * Builds backup file names and formats the dates, durations and sizes shown in reports, with no
 * I/O and no state beyond companion constants. Every name built from user text goes through
 * sanitizeFileName first. Temporary names come in three shapes: a dated .partial_ suffix, a hidden
 * resumable suffix, and a hidden prefix carrying a copy id. The temporary-name check recognises
 * all three so leftovers can be found. Dates in names use local time at second precision.
 */
package fr.bellefen.backup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logique pure de préparation des fichiers de sauvegarde :
 * normalisation des noms, suffixes `.partial_AAAAMMDD_HHMMSS` et formatage
 * stable des rapports.
 */
class DefaultBackupFilePreparer : BackupFilePreparer {

    /**
     * Only these nine characters become underscores, so "a/b:c.jpg" gives "a_b_c.jpg"; leading
     * dots and length are left unchanged.
     */
    override fun sanitizeFileName(fileName: String): String =
        fileName
            .replace("/", "_")
            .replace("\\", "_")
            .replace(":", "_")
            .replace("*", "_")
            .replace("?", "_")
            .replace("\"", "_")
            .replace("<", "_")
            .replace(">", "_")
            .replace("|", "_")

    override fun buildMediaFileName(mediaId: Long, displayName: String): String =
        "${mediaId}_${sanitizeFileName(displayName)}"

    override fun buildTemporaryFileName(
        fileName: String,
        now: Long
    ): String =
        "${sanitizeFileName(fileName)}.partial_${formatDateForFile(now)}"

    override fun buildResumableTemporaryFileName(fileName: String): String =
        ".${sanitizeFileName(fileName)}.techniphone-partial"

    override fun buildOwnedTemporaryFileName(fileName: String, copyId: String): String {
        // Keeps only letters, digits and hyphens, so the id cannot add separators or dots; an id
        // with none of these leaves an empty segment.
        val safeCopyId = copyId.filter { it.isLetterOrDigit() || it == '-' }
        return ".techniphonebackup-partial-$safeCopyId-${sanitizeFileName(fileName)}"
    }

    /**
     * The first literal equals OWNED_TEMPORARY_PREFIX, and the regex matches names from
     * buildTemporaryFileName: eight digits, an underscore, then six digits.
     */
    override fun isTechniphoneTemporaryFileName(fileName: String): Boolean =
        fileName.startsWith(".techniphonebackup-partial-") ||
            fileName.endsWith(".techniphone-partial") ||
            LEGACY_PARTIAL_PATTERN.matches(fileName)

    override fun buildContactsFileName(now: Long): String =
        "contacts_${formatDateForFile(now)}.vcf"

    override fun buildReportFileName(now: Long): String =
        "rapport_sauvegarde_${formatDateForFile(now)}.txt"

    override fun buildFallbackDocumentName(now: Long): String =
        "document_${formatDateForFile(now)}"

    override fun formatReportDate(time: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(Date(time))

    override fun formatReportDateOnly(time: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(time))

    override fun formatReportTimeOnly(time: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(Date(time))

    override fun formatDuration(durationMillis: Long): String {
        // Negative durations count as zero and leftover milliseconds are dropped; for example
        // 3_725_000 ms gives 3725 s, printed as 1 h 02 min 05 s.
        val totalSeconds = durationMillis.coerceAtLeast(0L) / 1_000
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            String.format(Locale.FRANCE, "%d h %02d min %02d s", hours, minutes, seconds)
        } else {
            String.format(Locale.FRANCE, "%d min %02d s", minutes, seconds)
        }
    }

    override fun formatFileSize(bytes: Long): String {
        if (bytes <= 0) return "0 o"

        val units = listOf("o", "Ko", "Mo", "Go", "To")
        var value = bytes.toDouble()
        var unitIndex = 0

        // Divides by 1024 until the value is below 1024 or the unit is To. For example, 1536 bytes
        // gives "1,50 Ko" with the French decimal comma.
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }

        return String.format(Locale.FRANCE, "%.2f %s", value, units[unitIndex])
    }

    /**
     * Creates a new formatter on each call because SimpleDateFormat is not thread-safe; it uses
     * the default time zone.
     */
    private fun formatDateForFile(time: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date(time))

    companion object {
        const val OWNED_TEMPORARY_PREFIX = ".techniphonebackup-partial-"
        private val LEGACY_PARTIAL_PATTERN = Regex(""".+\.partial_\d{8}_\d{6}$""")
    }
}
