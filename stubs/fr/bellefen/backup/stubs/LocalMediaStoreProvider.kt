/*
 * Stand-in for the device's MediaStore (authority "media"): the images and videos of one local
 * directory become the rows of the images and video collections, on every external volume name,
 * and each item opens on the file's bytes. Robolectric has no MediaStore provider.
 */
package fr.bellefen.backup.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class LocalMediaStoreProvider(private val mediaDir: File) : ContentProvider() {

    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        for (table in listOf(IMAGES, VIDEO)) {
            database.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER, " +
                    "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, " +
                    "relative_path TEXT, volume_name TEXT, _data TEXT)"
            )
        }
        // One id space for both collections, ordered by name, as files are found in the folder.
        mediaDir.listFiles().orEmpty().filter { !it.isDirectory }.sortedBy { it.name }.forEachIndexed { index, file ->
            val mime = mimeTypeOf(file.name)
            val table = when {
                mime.startsWith("image/") -> IMAGES
                mime.startsWith("video/") -> VIDEO
                else -> return@forEachIndexed
            }
            database.insert(table, null, ContentValues().apply {
                put("_id", index + 1L)
                put("_display_name", file.name)
                put("mime_type", mime)
                put("_size", file.length())
                put("date_added", file.lastModified() / 1000)
                put("date_modified", file.lastModified() / 1000)
                put("datetaken", file.lastModified())
                put("relative_path", mediaDir.name + "/")
                put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY)
                put("_data", file.absolutePath)
            })
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val table = tableOf(uri)
        val id = itemId(uri)
        return if (id == null) {
            database.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        } else {
            database.query(table, projection, "_id = ?", arrayOf(id.toString()), null, null, null)
        }
    }

    override fun getType(uri: Uri): String? = itemId(uri)?.let { id ->
        database.query(tableOf(uri), arrayOf("mime_type"), "_id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = itemId(uri) ?: throw FileNotFoundException(uri.toString())
        val path = database.query(tableOf(uri), arrayOf("_data"), "_id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    // content://media/<volume>/images/media[/<id>] and content://media/<volume>/video/media[/<id>]
    private fun tableOf(uri: Uri): String = when (uri.pathSegments.getOrNull(1)) {
        "images" -> IMAGES
        "video" -> VIDEO
        else -> throw IllegalArgumentException("Unknown collection $uri")
    }

    private fun itemId(uri: Uri): Long? = uri.pathSegments.getOrNull(3)?.toLongOrNull()

    private companion object {
        const val IMAGES = "images"
        const val VIDEO = "video"
    }
}
