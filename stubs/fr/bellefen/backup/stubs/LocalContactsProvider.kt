/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"): each .vcf file
 * of one local directory is one contact (lookup key = file name, last update = file time), listed
 * by ContactsContract.Contacts.CONTENT_URI and opened as its vCard through CONTENT_VCARD_URI.
 * Robolectric has no contacts provider.
 */
package fr.bellefen.backup.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.Contacts
import java.io.File
import java.io.FileNotFoundException

class LocalContactsProvider(private val contactsDir: File) : ContentProvider() {

    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE contacts (${Contacts._ID} INTEGER PRIMARY KEY, ${Contacts.LOOKUP_KEY} TEXT, " +
                "${Contacts.DISPLAY_NAME} TEXT, ${Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} INTEGER, path TEXT)"
        )
        contactsDir.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".vcf") }.sortedBy { it.name }
            .forEachIndexed { index, file ->
                database.insert("contacts", null, ContentValues().apply {
                    put(Contacts._ID, index + 1L)
                    put(Contacts.LOOKUP_KEY, file.nameWithoutExtension)
                    put(Contacts.DISPLAY_NAME, displayNameOf(file))
                    put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, file.lastModified())
                    put("path", file.absolutePath)
                })
            }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        if (uri.pathSegments != listOf("contacts")) throw IllegalArgumentException("Unknown contacts uri $uri")
        return database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        // content://com.android.contacts/contacts/as_vcard/<lookup key>
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[1] != "as_vcard") throw FileNotFoundException(uri.toString())
        val path = database.query("contacts", arrayOf("path"), "${Contacts.LOOKUP_KEY} = ?", arrayOf(segments[2]), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        val file = File(path)
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    override fun getType(uri: Uri): String? = if (uri.pathSegments.getOrNull(1) == "as_vcard") Contacts.CONTENT_VCARD_TYPE else null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun displayNameOf(file: File): String =
        file.readLines().firstOrNull { it.startsWith("FN:") }?.removePrefix("FN:") ?: file.nameWithoutExtension
}
