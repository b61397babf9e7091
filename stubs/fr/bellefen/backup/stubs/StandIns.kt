/*
 * Registers the host stand-ins of this folder with Robolectric: the documents provider serving the
 * destination folder (and a second one serving the documents a user may pick), the MediaStore and
 * the contacts providers, and the licence-server setting of the app.
 */
package fr.bellefen.backup.stubs

import android.content.ContentProvider
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.provider.MediaStore
import fr.bellefen.backup.LICENCE_API_BASE_URL_META_DATA
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

object StandIns {
    /** The platform's external storage provider, whose place the destination stand-in takes. */
    const val DESTINATION_AUTHORITY = "com.android.externalstorage.documents"
    const val DOCUMENTS_AUTHORITY = "fr.bellefen.backup.stubs.documents"

    /** The local folders behind the device: photos and videos, vCards, destination, documents. */
    class Folders(val media: File, val contacts: File, val destination: File, val documents: File)

    fun register(context: Context, folders: Folders) {
        listOf(folders.media, folders.contacts, folders.destination, folders.documents).forEach { it.mkdirs() }
        install(context, DESTINATION_AUTHORITY, LocalTreeDocumentsProvider(folders.destination.absoluteFile.parentFile!!), documents = true)
        install(context, DOCUMENTS_AUTHORITY, LocalTreeDocumentsProvider(folders.documents.absoluteFile.parentFile!!), documents = true)
        install(context, MediaStore.AUTHORITY, LocalMediaStoreProvider(folders.media), documents = false)
        install(context, ContactsContract.AUTHORITY, LocalContactsProvider(folders.contacts), documents = false)
    }

    /** What Android's folder picker hands back for the destination folder. */
    fun destinationTreeUri(destination: File): Uri =
        DocumentsContract.buildTreeDocumentUri(DESTINATION_AUTHORITY, "primary:${destination.name}")

    /** What Android's document picker hands back for one file of the documents folder. */
    fun documentUri(document: File): Uri =
        DocumentsContract.buildDocumentUri(DOCUMENTS_AUTHORITY, "primary:${document.absoluteFile.parentFile!!.name}/${document.name}")

    /** Points the app's licence-server setting at a server of this machine, as a debug build. */
    fun pointLicenceSettingAt(context: Context, baseUrl: String) {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        info.metaData = (info.metaData ?: Bundle()).apply { putString(LICENCE_API_BASE_URL_META_DATA, baseUrl) }
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    private fun install(context: Context, authority: String, provider: ContentProvider, documents: Boolean) {
        val info = ProviderInfo().apply {
            this.authority = authority
            exported = true
            grantUriPermissions = documents
            if (documents) {
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
        }
        provider.attachInfo(context, info)
        val registered = if (provider is DocumentsProvider) {
            DocumentsProviderBridge(provider).apply { attachInfo(context, ProviderInfo().apply { this.authority = authority; exported = true }) }
        } else {
            provider
        }
        ShadowContentResolver.registerProviderInternal(authority, registered)
    }
}
