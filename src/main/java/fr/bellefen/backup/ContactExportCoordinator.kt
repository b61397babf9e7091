/*
 * Exports the entries that come after a saved checkpoint, in ascending (update time, lookup key)
 * order. processEntries filters with isAfterCheckpoint, sorts, then calls exportContact on each
 * entry and adds up the byte counts it returns. After each success it moves the checkpoint forward
 * and reports it through onCheckpointAdvanced. The first exception ends the run.
 */
package fr.bellefen.backup

class ContactExportCoordinator {
    /**
     * True only when the entry sorts strictly after the checkpoint. With checkpoint (100, "b"),
     * (100, "c") passes, while (100, "b") and (99, "z") do not.
     */
    fun isAfterCheckpoint(
        entryUpdateTime: Long,
        entryLookupKey: String,
        checkpoint: ContactBackupCheckpoint
    ): Boolean = entryUpdateTime > checkpoint.updateTime ||
        entryUpdateTime == checkpoint.updateTime && entryLookupKey.compareTo(checkpoint.lookupKey) > 0

    fun <T> processEntries(
        entries: List<T>,
        initialCheckpoint: ContactBackupCheckpoint,
        getUpdateTime: (T) -> Long,
        getLookupKey: (T) -> String,
        exportContact: (T) -> Long,
        onCheckpointAdvanced: (ContactBackupCheckpoint) -> Unit = {}
    ): ContactExportProgress {
        var checkpoint = initialCheckpoint
        var exportedCount = 0
        var failedIndex = -1
        var copiedBytes = 0L

        // The sort key matches the comparison in isAfterCheckpoint, so each checkpoint passed on
        // is never behind the one before it.
        val sorted = entries
            .filter { isAfterCheckpoint(getUpdateTime(it), getLookupKey(it), initialCheckpoint) }
            .sortedWith(compareBy<T> { getUpdateTime(it) }.thenBy { getLookupKey(it) })

        // Stops at the first failure; the failed entry and everything after it stay pending.
        for ((index, entry) in sorted.withIndex()) {
            try {
                copiedBytes += exportContact(entry)
                exportedCount++
                checkpoint = ContactBackupCheckpoint(getUpdateTime(entry), getLookupKey(entry))
                // Runs only after a successful export, so a saved checkpoint never skips an
                // unexported entry.
                onCheckpointAdvanced(checkpoint)
            } catch (e: Exception) {
                failedIndex = index
                break
            }
        }

        val failed = failedIndex >= 0
        val errorCount = if (failed) 1 else 0
        // With five sorted entries and a failure at index 2, pending is 3, which counts the failed
        // entry.
        val pending = if (failed) sorted.size - failedIndex else 0

        return ContactExportProgress(checkpoint, exportedCount, errorCount, pending, copiedBytes)
    }
}
