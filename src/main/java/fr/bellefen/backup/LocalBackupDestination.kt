/*
 * Backs up into a folder the user picked as a SAF tree and reaches every document through URIs
 * built from that tree. validateAccess checks, in order, that a URI is set, that it is a tree,
 * that the persisted grant passes persistedSafPermissionStatus, and that the root is a directory
 * accepting new children; it returns the first failing status with its French message. Lookups and
 * listings report FOUND, MISSING or INACCESSIBLE, so callers can tell an absent document from
 * storage that no longer answers. The try/catch wrappers turn failures into null, false or a
 * status, but rethrow CancellationException.
 */
package fr.bellefen.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

/**
 * Dossier choisi avec le sélecteur de dossiers Android (arborescence SAF), sur une clé USB ou le
 * stockage du téléphone. Every document call goes through DocumentsContract on the tree URI.
 */
class LocalBackupDestination(
    private val context: Context,
    private val treeUri: Uri
) : BackupDestination {

    private val resolver get() = context.contentResolver

    /**
     * Computed once per instance. getTreeDocumentId throws for a URI that is not a tree, and
     * runCatching turns that into null, which later reads report as INVALID_URI or INACCESSIBLE.
     */
    private val rootDocumentUri: Uri? by lazy {
        runCatching {
            DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        }.getOrNull()
    }

    /**
     * Each read queries the provider for the root's display name. Failing that, the decoded last
     * path segment is cut after its last ':', so "primary:Backup" gives "Backup"; a blank result
     * falls through to the fixed label.
     */
    override val description: String
        get() = rootDocumentUri
            ?.let { uri -> queryMetadata(uri)?.displayName }
            ?: treeUri.lastPathSegment?.substringAfterLast(':')?.ifBlank { null }
            ?: "Dossier de sauvegarde"

    override val checkpointKey: String
        get() = buildCheckpointKey(treeUri)

    override fun validateAccess(): DestinationAccessResult {
        if (treeUri == Uri.EMPTY || treeUri.toString().isBlank()) {
            return result(DestinationAccessStatus.NOT_CONFIGURED)
        }
        val rootUri = rootDocumentUri
        if (!isTreeUri() || rootUri == null) return result(DestinationAccessStatus.INVALID_URI)
        // The grant must be for exactly this tree URI; a grant on any other URI is not matched by
        // this equality test.
        val grant = resolver.persistedUriPermissions.firstOrNull { it.uri == treeUri }
        val permissionStatus = persistedSafPermissionStatus(
            PersistedSafPermission(
                exists = grant != null,
                canRead = grant?.isReadPermission == true,
                canWrite = grant?.isWritePermission == true
            )
        )
        // The grant is checked before the provider is queried, so a lost permission is reported as
        // such instead of as a query failure.
        if (permissionStatus != DestinationAccessStatus.READY) return result(permissionStatus)
        val folderStatus = try {
            resolver.query(rootUri, arrayOf(Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS), null, null, null)
                ?.use { cursor ->
                    when {
                        !cursor.moveToFirst() -> DestinationAccessStatus.DESTINATION_NOT_FOUND
                        cursor.getString(0) != Document.MIME_TYPE_DIR -> DestinationAccessStatus.NOT_A_DIRECTORY
                        // Infix and binds tighter than ==, so this tests (flags and
                        // FLAG_DIR_SUPPORTS_CREATE) == 0. Columns are read by projection index: 0
                        // is the MIME type and 1 the flags. A directory that cannot take new
                        // children is reported as not writable, since a backup must create entries
                        // in it.
                        cursor.getInt(1) and Document.FLAG_DIR_SUPPORTS_CREATE == 0 -> DestinationAccessStatus.WRITE_FAILED
                        else -> DestinationAccessStatus.READY
                    }
                } ?: DestinationAccessStatus.READ_FAILED
        } catch (error: CancellationException) {
            // Rethrown so that a cancelled coroutine stops, instead of the generic catch below
            // reporting it as a missing folder.
            throw error
        } catch (_: SecurityException) {
            DestinationAccessStatus.READ_PERMISSION_MISSING
        } catch (_: Exception) {
            DestinationAccessStatus.DESTINATION_NOT_FOUND
        }
        return result(folderStatus)
    }

    /** Le dossier de destination est exclu des photos sources. */
    fun photoSourceExclusion(): MediaStoreDestinationExclusion? = runCatching {
        mediaStoreDestinationExclusionFromTreeDocumentId(
            authority = treeUri.authority,
            treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri),
            primaryStoragePath = Environment.getExternalStorageDirectory().absolutePath
        )
    }.getOrNull()

    override fun findExistingDirectoryResult(folderName: String): DestinationChildLookupResult {
        // Without a root URI no query is attempted, and the folder counts as unreachable, never as
        // missing.
        val rootUri = rootDocumentUri ?: return DestinationChildLookupResult(DestinationDocumentStatus.INACCESSIBLE)
        return findChildDocumentByNameResult(rootUri, folderName, Document.MIME_TYPE_DIR)
    }

    override fun findExistingDirectory(folderName: String): Uri? =
        findExistingDirectoryResult(folderName).documentUri

    override fun findOrCreateDirectory(folderName: String): Uri? {
        val existing = findExistingDirectoryResult(folderName)
        return when (existing.status) {
            DestinationDocumentStatus.FOUND -> existing.documentUri
            DestinationDocumentStatus.INACCESSIBLE -> null
            // Creation happens only on MISSING. When the listing failed, returning null avoids
            // making a folder with the same name beside one that could not be seen.
            DestinationDocumentStatus.MISSING -> rootDocumentUri?.let { createFile(it, folderName, Document.MIME_TYPE_DIR) }
        }
    }

    override fun createFile(destinationDirUri: Uri, fileName: String, mimeType: String): Uri? = guard(null) {
        DocumentsContract.createDocument(resolver, destinationDirUri, mimeType, fileName)
    }

    override fun openOutputStream(documentUri: Uri): OutputStream? = guard(null) {
        resolver.openOutputStream(documentUri, "w")
    }

    override fun openInputStream(documentUri: Uri): InputStream? = guard(null) {
        resolver.openInputStream(documentUri)
    }

    override fun createTextFile(destinationDirUri: Uri, fileName: String, text: String): Boolean {
        val uri = createFile(destinationDirUri, fileName, "text/plain") ?: return false
        return guard(false) {
            // use returns Unit once a stream was opened and written, so the comparison is true
            // only then. A null stream gives false, and guard catches any exception.
            openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) } != null
        }
    }

    override fun deleteDocument(documentUri: Uri): Boolean = guard(false) {
        DocumentsContract.deleteDocument(resolver, documentUri)
    }

    override fun renameDocument(documentUri: Uri, newName: String): Uri? = guard(null) {
        DocumentsContract.renameDocument(resolver, documentUri, newName)
    }

    override fun findChildDocumentByName(
        parentDocumentUri: Uri,
        fileName: String,
        expectedMimeType: String?
    ): Uri? = findChildDocumentByNameResult(parentDocumentUri, fileName, expectedMimeType).documentUri

    override fun findChildDocumentByNameResult(
        parentDocumentUri: Uri,
        fileName: String,
        expectedMimeType: String?
    ): DestinationChildLookupResult {
        val children = queryChildren(parentDocumentUri)
            ?: return DestinationChildLookupResult(DestinationDocumentStatus.INACCESSIBLE)
        // Names are compared exactly, case included. A null expectedMimeType accepts any type, and
        // if several children match, the first one the provider lists wins.
        val match = children.firstOrNull { child ->
            child.metadata.displayName == fileName &&
                (expectedMimeType == null || child.mimeType == expectedMimeType)
        } ?: return DestinationChildLookupResult(DestinationDocumentStatus.MISSING)
        return DestinationChildLookupResult(DestinationDocumentStatus.FOUND, match.metadata.uri)
    }

    override fun inspectDocument(documentUri: Uri): DestinationDocumentInspection = try {
        resolver.query(documentUri, METADATA_PROJECTION, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                DestinationDocumentInspection(DestinationDocumentStatus.FOUND, cursor.toMetadata(documentUri))
            } else {
                DestinationDocumentInspection(DestinationDocumentStatus.MISSING)
            }
        } ?: DestinationDocumentInspection(
            // Providers answer no cursor for an unknown document: it is missing when its folder
            // still answers.
            if (rootReachable()) DestinationDocumentStatus.MISSING else DestinationDocumentStatus.INACCESSIBLE
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: java.io.FileNotFoundException) {
        DestinationDocumentInspection(DestinationDocumentStatus.MISSING)
    } catch (_: IllegalArgumentException) {
        DestinationDocumentInspection(DestinationDocumentStatus.MISSING)
    } catch (_: Exception) {
        DestinationDocumentInspection(DestinationDocumentStatus.INACCESSIBLE)
    }

    override fun listChildDocuments(parentDocumentUri: Uri): List<BackupDocumentMetadata> =
        listChildDocumentsResult(parentDocumentUri).documents

    override fun listChildDocumentsResult(parentDocumentUri: Uri): DestinationDirectoryListingResult {
        val children = queryChildren(parentDocumentUri)
            ?: return DestinationDirectoryListingResult(DestinationDirectoryListingStatus.INACCESSIBLE, emptyList())
        return DestinationDirectoryListingResult(
            DestinationDirectoryListingStatus.AVAILABLE,
            children.map { it.metadata }
        )
    }

    private class Child(val metadata: BackupDocumentMetadata, val mimeType: String?)

    // Null when the folder cannot be listed.
    private fun queryChildren(parentDocumentUri: Uri): List<Child>? = try {
        /**
         * The children URI combines this tree with the parent's document id. getDocumentId throws
         * for a URI that is not a document, and the catch below turns that into a null listing.
         */
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getDocumentId(parentDocumentUri)
        )
        resolver.query(childrenUri, CHILD_PROJECTION, null, null, null)?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Columns 2 and 3 of CHILD_PROJECTION hold the MIME type and the document id.
                    // toMetadata reads columns 0 and 1, which both projections keep as display
                    // name and size, in that order.
                    val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(3))
                    add(Child(cursor.toMetadata(uri), cursor.getString(2)))
                }
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    private fun rootReachable(): Boolean = guard(false) {
        // True only when the root query returns a row. A null root, a null or empty cursor, or any
        // exception gives false.
        rootDocumentUri?.let { uri -> resolver.query(uri, METADATA_PROJECTION, null, null, null)?.use { it.moveToFirst() } } == true
    }

    private fun queryMetadata(uri: Uri): BackupDocumentMetadata? =
        inspectDocument(uri).metadata

    /**
     * A null size column stays null instead of becoming 0, and a null name becomes an empty
     * string.
     */
    private fun Cursor.toMetadata(uri: Uri) = BackupDocumentMetadata(
        uri = uri,
        displayName = getString(0).orEmpty(),
        size = if (isNull(1)) null else getLong(1)
    )

    private fun isTreeUri(): Boolean = runCatching { DocumentsContract.isTreeUri(treeUri) }.getOrDefault(false)

    /**
     * Turns any exception from block into fallback, except CancellationException, which must
     * propagate for coroutine cancellation to work.
     */
    private fun <T> guard(fallback: T, block: () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        fallback
    }

    private fun result(status: DestinationAccessStatus) =
        DestinationAccessResult(status, accessMessage(status))

    companion object {
        private val METADATA_PROJECTION = arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
        private val CHILD_PROJECTION = arrayOf(
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DOCUMENT_ID
        )

        /** Une clé par dossier choisi : le même dossier garde ses points de reprise. */
        fun buildCheckpointKey(uri: Uri): String =
            "saf:" + (runCatching { "${uri.authority}/${DocumentsContract.getTreeDocumentId(uri)}" }.getOrNull() ?: uri.toString())

        // The when lists statuses without an else branch, so a new DestinationAccessStatus value
        // will not compile until it gets a message here.
        private fun accessMessage(status: DestinationAccessStatus): String = when (status) {
            DestinationAccessStatus.READY -> "Dossier de sauvegarde accessible."
            DestinationAccessStatus.NOT_CONFIGURED -> "Aucun dossier de sauvegarde choisi."
            DestinationAccessStatus.INVALID_URI -> "Le dossier choisi n'est pas un dossier Android valide."
            DestinationAccessStatus.PERSISTED_PERMISSION_MISSING -> "L'autorisation Android sur ce dossier a été perdue. Choisissez à nouveau le dossier."
            DestinationAccessStatus.READ_PERMISSION_MISSING -> "Lecture du dossier non autorisée. Choisissez à nouveau le dossier."
            DestinationAccessStatus.WRITE_PERMISSION_MISSING -> "Écriture dans le dossier non autorisée. Choisissez à nouveau le dossier."
            DestinationAccessStatus.DESTINATION_NOT_FOUND -> "Dossier introuvable. La clé USB est peut-être déconnectée."
            DestinationAccessStatus.NOT_A_DIRECTORY -> "La destination choisie n'est pas un dossier."
            DestinationAccessStatus.READ_FAILED -> "Lecture du dossier impossible."
            DestinationAccessStatus.WRITE_FAILED -> "Le dossier n'accepte pas l'écriture."
        }
    }
}
