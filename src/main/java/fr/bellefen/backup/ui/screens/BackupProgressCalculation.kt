/*
 * Turns backup counters into a progress fraction from 0 to 1, or null when no positive total is
 * known.
 */
package fr.bellefen.backup.ui.screens

internal fun calculateBackupProgress(
    processedFiles: Int,
    totalFiles: Int?,
    copiedBytes: Long,
    totalBytes: Long?
): Float? {
    // File counts take priority over bytes. For example, 3 of 4 files gives 0.75, and 5 of 4
    // clamps to 1.0. With no file total, 50 of 200 bytes gives 0.25.
    return when {
        totalFiles != null && totalFiles > 0 ->
            (processedFiles.toFloat() / totalFiles.toFloat()).coerceIn(0f, 1f)
        totalBytes != null && totalBytes > 0L ->
            (copiedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
        else -> null
    }
}
