/*
 * Reads the media permissions the app holds right now. It passes them, with the current SDK level,
 * to resolveMediaPermissionAccess, which turns these raw checks into a MediaPermissionAccess.
 */
package fr.bellefen.backup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class AndroidMediaPermissionReader(
    private val context: Context,
) {
    fun read(): MediaPermissionAccess = resolveMediaPermissionAccess(
        sdkInt = Build.VERSION.SDK_INT,
        imagesGranted = hasPermission(Manifest.permission.READ_MEDIA_IMAGES),
        videosGranted = hasPermission(Manifest.permission.READ_MEDIA_VIDEO),
        visualSelectionGranted = Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            hasPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
        legacyStorageGranted =
            hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE),
    )

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}
