/*
 * Scans the device's photos, videos and contacts through the context's ContentResolver to report
 * what changed since a stored checkpoint and to list the items a backup should copy. The detect
 * methods return counts, an advanced checkpoint (highest MediaStore ID or newest contact update
 * timestamp) and the permission state, while the get methods return the entries themselves. Each
 * call reads media access from the injected mediaPermissionReader and contact access from a
 * runtime permission check, so no permission state is kept between calls. Incremental variants
 * query only rows past the checkpoint and derive the total from the previous one, while full
 * variants walk the whole collection. Video queries share primaryMediaQuerySelection for the ID
 * checkpoint and the primary-storage path filter, and photo scans can skip rows through the
 * optional photoSourceExclusion.
 */
package fr.bellefen.backup

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import kotlin.math.max

/**
 * mediaPermissionReader is invoked anew on every detect and get call rather than read once. When
 * photoSourceExclusion is non-null, full photo scans skip any row that
 * isMediaStorePhotoInDestination flags for it.
 */
class AndroidDeviceDataDetector(
    private val context: Context,
    private val mediaPermissionReader: () -> MediaPermissionAccess = { AndroidMediaPermissionReader(context).read() },
    private val photoSourceExclusion: MediaStoreDestinationExclusion? = null
) : AndroidBackupDataDetector {

    override fun detectNewPhotosIncremental(
        lastKnownId: Long,
        previousTotalCount: Int
    ): MediaScanResult {
        // The incremental query below applies no per-row exclusion, so with an exclusion
        // configured only the full scan can drop excluded photos from the counts.
        if (photoSourceExclusion != null) {
            return detectNewPhotos(lastKnownId)
        }

        val access = mediaPermissionReader().photos
        // shouldUseIncrementalMediaDetection picks the path from the access level. The fallback
        // full scan recounts every photo, whereas the incremental path only counts IDs above
        // lastKnownId.
        return if (shouldUseIncrementalMediaDetection(access)) {
            // Passing a null data column makes the incremental query filter on ID alone, with no
            // primary-storage path clause.
            detectNewMediaIncremental(
                collectionUri = photoCollectionUri(),
                idColumnName = MediaStore.MediaColumns._ID,
                dataColumnName = null,
                lastKnownId = lastKnownId,
                previousTotalCount = previousTotalCount,
                accessLevel = access
            )
        } else {
            detectNewPhotos(lastKnownId)
        }
    }

    override fun detectNewVideosIncremental(
        lastKnownId: Long,
        previousTotalCount: Int
    ): MediaScanResult {
        // Videos have no exclusion to honour, so the choice rests on the video access level alone.
        val access = mediaPermissionReader().videos
        return if (shouldUseIncrementalMediaDetection(access)) {
            // The DATA column is passed here, so the query also carries the legacy primary-path
            // LIKE clause whenever the scope supplies a prefix.
            detectNewMediaIncremental(
                collectionUri = primaryVideoCollectionUri(),
                idColumnName = MediaStore.MediaColumns._ID,
                dataColumnName = MediaStore.MediaColumns.DATA,
                lastKnownId = lastKnownId,
                previousTotalCount = previousTotalCount,
                accessLevel = access
            )
        } else {
            detectNewVideos(lastKnownId)
        }
    }

    // Queries only contacts touched at or after the checkpoint and estimates the new total from
    // the previous one instead of counting every contact.
    override fun detectModifiedContactsIncremental(
        lastKnownUpdateTime: Long,
        previousTotalCount: Int
    ): ContactScanResult {
        // Without permission, the previous total and checkpoint are echoed back unchanged, so a
        // caller storing the result keeps its old values.
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) {
            return ContactScanResult(
                totalCount = previousTotalCount,
                modifiedCount = 0,
                highestUpdateTime = lastKnownUpdateTime,
                permissionGranted = false
            )
        }

        val projection = arrayOf(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
        // The comparison is >= so contacts sharing the checkpoint timestamp are returned, and the
        // loop then counts only strictly newer ones. For example, checkpoint 1000 with rows 1000,
        // 1005 and 1010 gives modifiedCount 2 and highestUpdateTime 1010.
        val selection = "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} >= ?"
        val cursor = context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            projection,
            selection,
            arrayOf(lastKnownUpdateTime.toString()),
            "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} ASC"
        )

        var modifiedSinceLast = 0
        var newestUpdateSeen = lastKnownUpdateTime
        // A null cursor leaves the count at zero and the checkpoint unchanged.
        cursor?.use {
            val updatedIndex = it.getColumnIndexOrThrow(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
            while (it.moveToNext()) {
                val updateTime = it.getLong(updatedIndex)
                if (updateTime > lastKnownUpdateTime) {
                    modifiedSinceLast++
                    newestUpdateSeen = max(newestUpdateSeen, updateTime)
                }
            }
        }

        return ContactScanResult(
            totalCount = estimatedTotalAfterIncrementalScan(previousTotalCount, modifiedSinceLast),
            modifiedCount = modifiedSinceLast,
            highestUpdateTime = newestUpdateSeen,
            permissionGranted = true
        )
    }

    // Full photo scan: walks every row of the photo collection in ID order, skips excluded rows,
    // and counts how many of the rest lie above the query checkpoint.
    override fun detectNewPhotos(lastKnownId: Long): MediaScanResult {
        val access = mediaPermissionReader().photos
        // A DENIED level short-circuits before any query and returns lastKnownId as the highest
        // ID.
        if (access == MediaAccessLevel.DENIED) return deniedMediaScanResult(lastKnownId)

        // Only the "new" comparison uses this derived checkpoint. highestId below is still seeded
        // from the caller's lastKnownId.
        val effectiveLastKnownId = mediaCheckpointForQuery(access, lastKnownId)
        val projection = photoProjectionForSdk(Build.VERSION.SDK_INT)

        return try {
            // No selection is passed, so the whole collection is fetched, because the total must
            // count every non-excluded photo and not only new ones. A null cursor returns zero
            // counts with the checkpoint untouched.
            val cursor = context.contentResolver.query(
                photoCollectionUri(),
                projection,
                null,
                null,
                "${MediaStore.MediaColumns._ID} ASC"
            ) ?: return MediaScanResult(
                totalCount = 0,
                newCount = 0,
                highestId = lastKnownId,
                accessLevel = access
            )

            cursor.use {
                val idIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                // RELATIVE_PATH and VOLUME_NAME exist only from Android Q, and DATA is read only
                // up to P. An index of -1 marks a column that is not read, which stringOrNull
                // turns into null.
                val relativePathIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                } else {
                    -1
                }
                val volumeNameIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)
                } else {
                    -1
                }
                val legacyDataIndex = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    it.getColumnIndex(MediaStore.MediaColumns.DATA)
                } else {
                    -1
                }
                var total = 0
                var newCount = 0
                var maxId = lastKnownId

                while (it.moveToNext()) {
                    val id = it.getLong(idIndex)
                    // The maximum is taken before the exclusion check, so an excluded photo with
                    // the largest ID still advances highestId even though it is not counted.
                    maxId = maxOf(maxId, id)
                    if (isPhotoExcludedFromSource(
                            it,
                            relativePathIndex,
                            volumeNameIndex,
                            legacyDataIndex
                        )
                    ) {
                        continue
                    }
                    // For example, checkpoint 5 with non-excluded IDs 3, 6 and 9 gives total 3 and
                    // newCount 2.
                    total++
                    if (id > effectiveLastKnownId) newCount++
                }

                MediaScanResult(total, newCount, maxId, access)
            }
        } catch (_: SecurityException) {
            // A SecurityException from the provider is reported the same way as a DENIED access
            // level.
            deniedMediaScanResult(lastKnownId)
        }
    }

    // Full video scan: counts every video that the primary-storage selection returns and how many
    // of them have IDs above the query checkpoint.
    override fun detectNewVideos(lastKnownId: Long): MediaScanResult {
        val access = mediaPermissionReader().videos
        if (access == MediaAccessLevel.DENIED) return deniedMediaScanResult(lastKnownId)

        val effectiveLastKnownId = mediaCheckpointForQuery(access, lastKnownId)
        // Only IDs are projected, because the scan reads nothing else from each row.
        val projection = arrayOf(MediaStore.MediaColumns._ID)

        return try {
            // No ID arguments are given, so the selection carries at most the legacy path clause
            // and the whole primary-scope collection is counted.
            val selection = primaryMediaQuerySelection(
                dataColumnName = MediaStore.MediaColumns.DATA
            )
            // A null cursor falls through to a zero-count result that keeps lastKnownId.
            context.contentResolver.query(
                primaryVideoCollectionUri(),
                projection,
                selection.selection,
                selection.selectionArgs,
                "${MediaStore.MediaColumns._ID} ASC"
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                var total = 0
                var newCount = 0
                var maxId = lastKnownId

                while (cursor.moveToNext()) {
                    // Every returned row is counted, because the path filter is applied in the
                    // query rather than per row.
                    total++
                    val id = cursor.getLong(idIndex)
                    maxId = maxOf(maxId, id)
                    if (id > effectiveLastKnownId) newCount++
                }
                MediaScanResult(total, newCount, maxId, access)
            } ?: MediaScanResult(
                totalCount = 0,
                newCount = 0,
                highestId = lastKnownId,
                accessLevel = access
            )
        } catch (_: SecurityException) {
            deniedMediaScanResult(lastKnownId)
        }
    }

    // Full contact scan: counts all contacts and those updated strictly after lastKnownUpdateTime,
    // and tracks the newest timestamp seen.
    override fun detectModifiedContacts(lastKnownUpdateTime: Long): ContactScanResult {
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) {
            // The positional arguments are the total, the modified count, the highest update time
            // and the permission flag. Totals are zero here, whereas the incremental variant
            // echoes the previous total.
            return ContactScanResult(0, 0, lastKnownUpdateTime, false)
        }

        val projection = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
        )

        val cursor = context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} ASC"
        )

        var total = 0
        var newCount = 0
        var maxUpdate = lastKnownUpdateTime

        cursor?.use {
            val updatedIndex = it.getColumnIndexOrThrow(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
            while (it.moveToNext()) {
                total++
                val ts = it.getLong(updatedIndex)
                // maxUpdate starts at the checkpoint and can only grow, so an empty or null cursor
                // returns the checkpoint itself.
                if (ts > maxUpdate) maxUpdate = ts
                if (ts > lastKnownUpdateTime) newCount++
            }
        }

        return ContactScanResult(total, newCount, maxUpdate, true)
    }

    // Lists photos with IDs above lastCopiedPhotoId, ordered by DATE_ADDED and then ID, carrying
    // every metadata column that the SDK's projection provides.
    override fun getNewPhotoEntries(lastCopiedPhotoId: Long): List<MediaBackupEntry> {
        // Denied access yields an empty list. This method has no SecurityException handler, so an
        // exception thrown by the query reaches the caller.
        if (mediaPermissionReader().photos == MediaAccessLevel.DENIED) return emptyList()

        val entries = mutableListOf<MediaBackupEntry>()
        val projection = photoProjectionForSdk(Build.VERSION.SDK_INT)

        val collectionUri = photoCollectionUri()
        // If the provider returns the same ID more than once, only the first row for that ID
        // becomes an entry.
        val seenIds = mutableSetOf<Long>()

        // Because results are ordered by date added, the list need not follow ID order. The
        // exclusion used by the detect methods is not applied here.
        val cursor = context.contentResolver.query(
            collectionUri,
            projection,
            "${MediaStore.MediaColumns._ID} > ?",
            arrayOf(lastCopiedPhotoId.toString()),
            "${MediaStore.MediaColumns.DATE_ADDED} ASC, ${MediaStore.MediaColumns._ID} ASC"
        )

        cursor?.use {
            val idIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val displayNameIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeTypeIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            // Optional columns use getColumnIndex, which yields -1 when the projection lacks them,
            // and the null-returning helpers then leave those fields null. ID, name and MIME type
            // are looked up with getColumnIndexOrThrow, so they throw if missing.
            val sizeIndex = it.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val dateAddedIndex = it.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            val dateModifiedIndex = it.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            val dateTakenIndex = it.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
            val widthIndex = it.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightIndex = it.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val relativePathIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                it.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            } else {
                -1
            }
            val volumeNameIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                it.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)
            } else {
                -1
            }
            val legacyDataIndex = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                it.getColumnIndex(MediaStore.MediaColumns.DATA)
            } else {
                -1
            }

            while (it.moveToNext()) {
                val id = it.getLong(idIndex)
                if (!seenIds.add(id)) continue
                // When the provider stores null, the name and type fall back to values built from
                // the ID. For example, ID 42 becomes photo_42.jpg with type image/jpeg.
                val name = it.getString(displayNameIndex) ?: "photo_$id.jpg"
                val mime = it.getString(mimeTypeIndex) ?: "image/jpeg"
                // The per-item URI is the collection URI with the ID appended, so it stays under
                // the same volume.
                val uri = ContentUris.withAppendedId(collectionUri, id)
                val entry = MediaBackupEntry(
                    mediaId = id,
                    displayName = name,
                    mimeType = mime,
                    sourceUri = uri,
                    size = it.longOrNull(sizeIndex),
                    dateAdded = it.longOrNull(dateAddedIndex),
                    dateModified = it.longOrNull(dateModifiedIndex),
                    dateTaken = it.longOrNull(dateTakenIndex),
                    width = it.intOrNull(widthIndex),
                    height = it.intOrNull(heightIndex),
                    relativePath = it.stringOrNull(relativePathIndex),
                    volumeName = it.stringOrNull(volumeNameIndex),
                    legacyDataPath = it.stringOrNull(legacyDataIndex)
                )
                entries.add(
                    entry
                )
            }
        }

        return entries
    }

    // Lists videos above lastCopiedVideoId within the primary storage scope, in ascending ID
    // order.
    override fun getNewVideoEntries(lastCopiedVideoId: Long): List<MediaBackupEntry> {
        if (mediaPermissionReader().videos == MediaAccessLevel.DENIED) return emptyList()

        val entries = mutableListOf<MediaBackupEntry>()
        // DATE_TAKEN is added only from Android Q, matching the index lookup below, which stays -1
        // on older releases.
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.DATE_TAKEN)
            }
        }.toTypedArray()

        val collectionUri = primaryVideoCollectionUri()
        // The selection combines the ID checkpoint with the legacy primary-path filter, joined by
        // AND when both apply.
        val selection = primaryMediaQuerySelection(
            dataColumnName = MediaStore.MediaColumns.DATA,
            idColumnName = MediaStore.MediaColumns._ID,
            lastKnownId = lastCopiedVideoId
        )
        val seenIds = mutableSetOf<Long>()

        context.contentResolver.query(
            collectionUri,
            projection,
            selection.selection,
            selection.selectionArgs,
            "${MediaStore.MediaColumns._ID} ASC"
        )?.use {
            val idIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val displayNameIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeTypeIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeIndex = it.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val dateAddedIndex = it.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            val dateModifiedIndex = it.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            val dateTakenIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                it.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
            } else {
                -1
            }

            while (it.moveToNext()) {
                val id = it.getLong(idIndex)
                if (!seenIds.add(id)) continue
                // For example, a video with ID 7 and no stored name is listed as video_7.mp4 with
                // type video/mp4.
                val name = it.getString(displayNameIndex) ?: "video_$id.mp4"
                val mime = it.getString(mimeTypeIndex) ?: "video/mp4"
                val uri = ContentUris.withAppendedId(collectionUri, id)
                entries.add(
                    MediaBackupEntry(
                        mediaId = id,
                        displayName = name,
                        mimeType = mime,
                        sourceUri = uri,
                        size = it.longOrNull(sizeIndex),
                        dateAdded = it.longOrNull(dateAddedIndex),
                        dateModified = it.longOrNull(dateModifiedIndex),
                        dateTaken = it.longOrNull(dateTakenIndex)
                    )
                )
            }
        }

        return entries
    }

    // Wraps the bare timestamp in a checkpoint and delegates to the checkpoint overload.
    override fun getModifiedContactEntries(lastContactUpdateTime: Long): List<ContactBackupEntry> =
        getModifiedContactEntries(
            ContactBackupCheckpoint(updateTime = lastContactUpdateTime, lookupKey = "")
        )

    // Returns contacts past the checkpoint, each with a vCard URI built from its lookup key,
    // sorted by update time and then lookup key.
    override fun getModifiedContactEntries(
        checkpoint: ContactBackupCheckpoint
    ): List<ContactBackupEntry> {
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) return emptyList()

        val entries = mutableListOf<ContactBackupEntry>()

        val projection = arrayOf(
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
        )

            // The >= comparison keeps contacts that share the checkpoint time, so they reach the
            // per-row checkpoint test below.
            val selection = "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} >= ?"
            val cursor = context.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                arrayOf(checkpoint.updateTime.toString()),
                "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} ASC, ${ContactsContract.Contacts.LOOKUP_KEY} ASC"
            )

            cursor?.use {
                val lookupIdx = it.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)
                val updateIdx = it.getColumnIndexOrThrow(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)

                while (it.moveToNext()) {
                    val lookup = it.getString(lookupIdx)
                    val updateTime = it.getLong(updateIdx)
                    // Rows without a usable lookup key are dropped, because the key is both the
                    // entry's identity and its vCard URI path segment.
                    if (lookup.isNullOrBlank()) continue

                    // The key is URI-encoded before it is appended under CONTENT_VCARD_URI, so
                    // characters in it stay within one path segment.
                    val entry = ContactBackupEntry(
                        lookupKey = lookup,
                        updateTime = updateTime,
                        sourceUri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_VCARD_URI,
                            Uri.encode(lookup)
                        )
                    )

                    // Keep only entries past the checkpoint (update time, then lookup key)
                    if (
                        updateTime > checkpoint.updateTime ||
                        lookup > checkpoint.lookupKey
                    ) {
                        entries.add(entry)
                    }
                }
            }

        // Sorting again in Kotlin gives an order by time and key that does not depend on how the
        // provider collates its ORDER BY.
        return entries.sortedWith(
            compareBy<ContactBackupEntry> { it.updateTime }.thenBy { it.lookupKey }
        )
    }

    // Result used when media access is missing: no counts, the checkpoint unchanged and level
    // DENIED.
    private fun deniedMediaScanResult(lastKnownId: Long) = MediaScanResult(
        totalCount = 0,
        newCount = 0,
        highestId = lastKnownId,
        accessLevel = MediaAccessLevel.DENIED
    )

    // Counts only rows above lastKnownId instead of the whole collection, and estimates the total
    // from previousTotalCount and the number of rows found.
    private fun detectNewMediaIncremental(
        collectionUri: Uri,
        idColumnName: String,
        dataColumnName: String?,
        lastKnownId: Long,
        previousTotalCount: Int,
        accessLevel: MediaAccessLevel
    ): MediaScanResult {
        return try {
            // Without a data column the selection is a bare ID comparison. With one,
            // primaryMediaQuerySelection adds the path filter as well.
            val selection = if (dataColumnName == null) {
                MediaQuerySelection(
                    selection = "$idColumnName > ?",
                    selectionArgs = arrayOf(lastKnownId.toString())
                )
            } else {
                primaryMediaQuerySelection(
                    dataColumnName = dataColumnName,
                    idColumnName = idColumnName,
                    lastKnownId = lastKnownId
                )
            }
            var added = 0
            var maxId = lastKnownId
            context.contentResolver.query(
                collectionUri,
                arrayOf(idColumnName),
                selection.selection,
                selection.selectionArgs,
                "$idColumnName ASC"
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(idColumnName)
                // For example, lastKnownId 10 with rows 11 and 14 gives added 2 and highestId 14.
                while (cursor.moveToNext()) {
                    added++
                    maxId = max(maxId, cursor.getLong(idIndex))
                }
            }

            MediaScanResult(
                totalCount = estimatedTotalAfterIncrementalScan(previousTotalCount, added),
                newCount = added,
                highestId = maxId,
                accessLevel = accessLevel
            )
        } catch (_: SecurityException) {
            // Unlike deniedMediaScanResult, this keeps previousTotalCount, so a permission error
            // does not zero the stored total.
            MediaScanResult(
                totalCount = previousTotalCount,
                newCount = 0,
                highestId = lastKnownId,
                accessLevel = MediaAccessLevel.DENIED
            )
        }
    }

    // The runtime permission is checked through ContextCompat on every call, so a permission
    // revoked between calls is seen.
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun photoCollectionUri(): Uri = photoCollectionUriForSdk(Build.VERSION.SDK_INT)

    // From Android Q the collection is addressed through the scope's volume name. Earlier releases
    // use the single external URI, which the path filter then narrows.
    private fun primaryVideoCollectionUri(): Uri {
        val scope = primarySourceScope()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(scope.volumeName)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
    }

    // Builds a WHERE clause and its arguments in the same order, joined with AND. Either part is
    // optional. For example, ID column _id, lastKnownId 42 and a legacy prefix P give "_id > ? AND
    // <data column> LIKE ?" with the arguments "42" and "P%".
    private fun primaryMediaQuerySelection(
        dataColumnName: String,
        idColumnName: String? = null,
        lastKnownId: Long? = null
    ): MediaQuerySelection {
        val scope = primarySourceScope()
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()

        if (idColumnName != null && lastKnownId != null) {
            clauses += "$idColumnName > ?"
            args += lastKnownId.toString()
        }

        // The path clause applies only when the scope provides a legacy prefix, and the trailing %
        // makes LIKE match every path under that prefix.
        scope.legacyPrimaryPathPrefix?.let { legacyPrimaryPathPrefix ->
            clauses += "$dataColumnName LIKE ?"
            args += "$legacyPrimaryPathPrefix%"
        }

        // When no clause was added, both fields become null, so the query runs with no filter.
        return MediaQuerySelection(
            selection = clauses.takeIf { it.isNotEmpty() }?.joinToString(" AND "),
            selectionArgs = args.takeIf { it.isNotEmpty() }?.toTypedArray()
        )
    }

    // The scope is derived from the SDK level and the primary external storage directory path, and
    // it is recomputed on each call.
    private fun primarySourceScope(): PrimaryMediaSourceScope =
        primaryMediaSourceScope(
            sdkInt = Build.VERSION.SDK_INT,
            primaryExternalStoragePath = Environment.getExternalStorageDirectory().absolutePath
        )

    // A -1 index, meaning the column was not projected or not looked up, is treated like a SQL
    // NULL, and both return null.
    private fun Cursor.longOrNull(columnIndex: Int): Long? =
        if (columnIndex >= 0 && !isNull(columnIndex)) getLong(columnIndex) else null

    private fun Cursor.intOrNull(columnIndex: Int): Int? =
        if (columnIndex >= 0 && !isNull(columnIndex)) getInt(columnIndex) else null

    private fun Cursor.stringOrNull(columnIndex: Int): String? =
        if (columnIndex >= 0 && !isNull(columnIndex)) getString(columnIndex) else null

    // Builds a throwaway entry because isMediaStorePhotoInDestination takes an entry. Only the
    // relative path, volume name and legacy data path come from the cursor.
    private fun isPhotoExcludedFromSource(
        cursor: Cursor,
        relativePathIndex: Int,
        volumeNameIndex: Int,
        legacyDataIndex: Int
    ): Boolean {
        val entry = MediaBackupEntry(
            mediaId = 0L,
            displayName = "",
            mimeType = "",
            sourceUri = Uri.EMPTY,
            relativePath = cursor.stringOrNull(relativePathIndex),
            volumeName = cursor.stringOrNull(volumeNameIndex),
            legacyDataPath = cursor.stringOrNull(legacyDataIndex)
        )
        return isMediaStorePhotoInDestination(
            entry = entry,
            exclusion = photoSourceExclusion,
            sdkInt = Build.VERSION.SDK_INT
        )
    }

    // Pairs a nullable WHERE clause with its nullable arguments so one helper can feed both to a
    // ContentResolver query.
    private data class MediaQuerySelection(
        val selection: String?,
        val selectionArgs: Array<String>?
    )
}
