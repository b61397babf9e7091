/*
 * Declares how the backup finds photos, videos and contacts that are new or changed since a stored
 * checkpoint. The detect methods return scan results, and the get methods return the entries to
 * copy.
 */
package fr.bellefen.backup

interface AndroidBackupDataDetector {
    fun detectNewPhotos(lastKnownId: Long): MediaScanResult

    fun detectNewVideos(lastKnownId: Long): MediaScanResult

    fun detectModifiedContacts(lastKnownUpdateTime: Long): ContactScanResult

    /**
     * By default the incremental variants ignore previousTotalCount and run the full detection. An
     * implementation can override them to make use of the earlier total.
     */
    fun detectNewPhotosIncremental(lastKnownId: Long, previousTotalCount: Int): MediaScanResult =
        detectNewPhotos(lastKnownId)

    fun detectNewVideosIncremental(lastKnownId: Long, previousTotalCount: Int): MediaScanResult =
        detectNewVideos(lastKnownId)

    fun detectModifiedContactsIncremental(
        lastKnownUpdateTime: Long,
        previousTotalCount: Int,
    ): ContactScanResult = detectModifiedContacts(lastKnownUpdateTime)

    fun getNewPhotoEntries(lastCopiedPhotoId: Long): List<MediaBackupEntry>

    fun getNewVideoEntries(lastCopiedVideoId: Long): List<MediaBackupEntry>

    fun getModifiedContactEntries(lastContactUpdateTime: Long): List<ContactBackupEntry>

    /**
     * This overload takes the full checkpoint, update time plus lookup key, rather than the update
     * time alone.
     */
    fun getModifiedContactEntries(checkpoint: ContactBackupCheckpoint): List<ContactBackupEntry>
}
