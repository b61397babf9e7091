package fr.bellefen.backup

import android.net.Uri
import java.util.UUID

/**
 * Source de vérité persistée : un document par média copié, nommé selon sa
 * clé d'index stable. La lecture de tous les documents reconstruit l'index local.
 */
class DestinationMediaIndexStore(
    private val destination: BackupDestination,
    private val indexDirectoryUri: Uri,
) {
    companion object {
        const val INDEX_DIRECTORY_NAME = ".techniphonebackup"
        private const val INDEX_EXTENSION = ".tbidx"
        private const val TEMPORARY_PREFIX = ".techniphonebackup-index-partial-"
    }

    fun load(): List<DestinationMediaIndexEntry> =
        destination.listChildDocuments(indexDirectoryUri).mapNotNull { document ->
            when {
                // A leftover temporary file means an earlier write never reached its rename; it is
                // deleted here and never read as an entry.
                document.displayName.startsWith(TEMPORARY_PREFIX) -> {
                    destination.deleteDocument(document.uri)
                    null
                }
                document.displayName.endsWith(INDEX_EXTENSION) -> readEntry(document.uri)
                else -> null
            }
        }

    /** @return false si la preuve ne peut pas être persistée de façon vérifiable. */
    fun record(entry: DestinationMediaIndexEntry): Boolean {
        // One document per stable key, so recording the same identity again replaces its earlier
        // proof instead of adding a second one.
        val documentName = "media_${entry.identity.stableIndexKey()}$INDEX_EXTENSION"

        val existingResult = destination.findChildDocumentByNameResult(
            parentDocumentUri = indexDirectoryUri,
            fileName = documentName,
        )
        if (existingResult.status == DestinationDocumentStatus.INACCESSIBLE) return false
        val existing = existingResult.documentUri
        if (existing != null) {
            // Les erreurs de lecture de l'entrée existante sont propagées à l'appelant.
            val existingEntry = destination.openInputStream(existing)?.use { input ->
                decodeMediaIndexEntry(input.bufferedReader(Charsets.UTF_8).readText())
            }
            // An identical entry already on disk counts as success and is not rewritten.
            if (existingEntry == entry) return true
            // The old document must be gone before the rename below can take its name; if it
            // cannot be deleted, the new proof is not written.
            if (!destination.deleteDocument(existing)) return false
        }

        // The random suffix keeps concurrent or retried writes from colliding, and the prefix lets
        // load() clean them up.
        val temporaryName = "$TEMPORARY_PREFIX${UUID.randomUUID()}"
        val temporaryDocument = destination.createFile(
            destinationDirUri = indexDirectoryUri,
            fileName = temporaryName,
            mimeType = "application/octet-stream",
        ) ?: return false
        val encoded = encodeMediaIndexEntry(entry).toByteArray(Charsets.UTF_8)

        val written = try {
            destination.openOutputStream(temporaryDocument)?.use { output ->
                output.write(encoded)
                output.flush()
            } != null
        } catch (_: Exception) {
            false
        }
        // A null output stream or a write error both end up here; the partial file is removed so
        // nothing incomplete remains.
        if (!written) {
            destination.deleteDocument(temporaryDocument)
            return false
        }

        try {
            val inspection = destination.inspectDocument(temporaryDocument)
            // The entry only becomes visible under its final name after the size on disk matches
            // the bytes written, e.g. 120 encoded bytes must read back as 120.
            if (
                inspection.status == DestinationDocumentStatus.FOUND &&
                validateCompletedCopy(
                    expectedBytes = encoded.size.toLong(),
                    sourceBytes = encoded.size.toLong(),
                    destinationBytes = inspection.metadata?.size,
                ) == BackupCopyValidationStatus.VALID &&
                destination.renameDocument(temporaryDocument, documentName) != null
            ) {
                return true
            }
        } catch (_: Exception) {
            Unit
        }
        destination.deleteDocument(temporaryDocument)
        return false
    }

    fun removeIfCreatedBySession(
        stableIndexKey: String,
        destinationName: String,
        sessionId: String,
    ): Boolean {
        val existingResult = destination.findChildDocumentByNameResult(
            parentDocumentUri = indexDirectoryUri,
            fileName = "media_$stableIndexKey$INDEX_EXTENSION",
        )
        if (existingResult.status == DestinationDocumentStatus.INACCESSIBLE) return false
        // No document means nothing to remove, which counts as success.
        val existing = existingResult.documentUri ?: return true
        // An unreadable entry is reported as failure rather than treated as absent.
        val entry = readEntry(existing)
            ?: return false
        // An entry from another destination or session, or with no session id, is left in place;
        // returning true means nothing of this session's is left to remove.
        if (
            entry.identity.stableIndexKey() != stableIndexKey ||
            entry.destinationName != destinationName ||
            entry.createdBySessionId != sessionId
        ) {
            return true
        }
        return destination.deleteDocument(existing)
    }

    private fun readEntry(uri: Uri): DestinationMediaIndexEntry? = try {
        destination.openInputStream(uri)?.use { input ->
            decodeMediaIndexEntry(input.bufferedReader(Charsets.UTF_8).readText())
        }
    } catch (_: Exception) {
        null
    }
}
