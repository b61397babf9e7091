/*
 * Shapes the MediaStore image query by SDK level from a single plan. From API 29 (Q) it queries
 * all external volumes and reads RELATIVE_PATH and VOLUME_NAME. Below that it uses
 * EXTERNAL_CONTENT_URI and the DATA file path.
 */
package fr.bellefen.backup

import android.net.Uri
import android.os.Build
import android.provider.MediaStore

internal fun photoMediaStoreQueryPlan(sdkInt: Int): PhotoMediaStoreQueryPlan {
    val scopedStorageAvailable = sdkInt >= Build.VERSION_CODES.Q
    return PhotoMediaStoreQueryPlan(
        usesAllExternalVolumes = scopedStorageAvailable,
        includesRelativePath = scopedStorageAvailable,
    )
}

@Suppress("DEPRECATION")
internal fun photoCollectionUriForSdk(sdkInt: Int): Uri {
    // VOLUME_EXTERNAL spans all shared storage volumes, whereas EXTERNAL_CONTENT_URI is the legacy
    // primary collection.
    return if (photoMediaStoreQueryPlan(sdkInt).usesAllExternalVolumes) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}

@Suppress("DEPRECATION")
internal fun photoProjectionForSdk(sdkInt: Int): Array<String> {
    val plan = photoMediaStoreQueryPlan(sdkInt)
    return buildList {
        add(MediaStore.Images.Media._ID)
        add(MediaStore.Images.Media.DISPLAY_NAME)
        add(MediaStore.Images.Media.MIME_TYPE)
        add(MediaStore.Images.Media.SIZE)
        add(MediaStore.Images.Media.DATE_ADDED)
        add(MediaStore.Images.Media.DATE_MODIFIED)
        add(MediaStore.Images.Media.DATE_TAKEN)
        add(MediaStore.Images.Media.WIDTH)
        add(MediaStore.Images.Media.HEIGHT)
        // This uses the same plan as the URI, so projection and collection always match. The first
        // nine columns keep fixed positions; the tail has two columns from API 29 and one below.
        if (plan.includesRelativePath) {
            add(MediaStore.Images.Media.RELATIVE_PATH)
            add(MediaStore.MediaColumns.VOLUME_NAME)
        } else {
            add(MediaStore.Images.Media.DATA)
        }
    }.toTypedArray()
}
