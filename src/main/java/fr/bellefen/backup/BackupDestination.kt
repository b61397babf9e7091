package fr.bellefen.backup

import android.net.Uri
import java.io.InputStream
import java.io.OutputStream

/**
 * Abstraction over a backup target addressed by Uri; default methods let an implementation
 * override only the lookups and listings it supports.
 */
interface BackupDestination {

    /** Libellé lisible de la destination. Exemple : SD externe, Téléphone, Clé OTG */
    val description: String

    /** Clé technique de reprise. Exemple : sd-backup, internal-backup, otg-backup */
    val checkpointKey: String

    /** Indique si la destination est accessible et exploitable */
    fun validateAccess(): DestinationAccessResult

    /** Retourne un statut structuré sans confondre absence et erreur technique. */
    fun findExistingDirectoryResult(folderName: String): DestinationChildLookupResult =
        findExistingDirectory(folderName)?.let {
            // Any non-null Uri from findExistingDirectory counts as FOUND; null maps to MISSING,
            // so this default never reports a technical error.
            DestinationChildLookupResult(DestinationDocumentStatus.FOUND, it)
        } ?: DestinationChildLookupResult(DestinationDocumentStatus.MISSING)

    /** Retourne un statut structuré pour un document enfant identifié par nom. */
    fun findChildDocumentByNameResult(
        parentDocumentUri: Uri,
        fileName: String,
        expectedMimeType: String? = null
    ): DestinationChildLookupResult =
        findChildDocumentByName(parentDocumentUri, fileName, expectedMimeType)?.let {
            // Same mapping as the directory lookup: null becomes MISSING, which conflates an
            // absent child with an unreadable parent unless overridden.
            DestinationChildLookupResult(DestinationDocumentStatus.FOUND, it)
        } ?: DestinationChildLookupResult(DestinationDocumentStatus.MISSING)

    /** Inspecte les métadonnées d'un document avant suppression ou lecture sensible. */
    fun inspectDocument(documentUri: Uri): DestinationDocumentInspection =
        DestinationDocumentInspection(DestinationDocumentStatus.INACCESSIBLE)

    /** Retourne les enfants visibles d'un dossier source. */
    fun listChildDocuments(parentDocumentUri: Uri): List<BackupDocumentMetadata> = emptyList()

    /** Retourne les enfants avec un statut structuré, sans confondre dossier vide et erreur. */
    fun listChildDocumentsResult(parentDocumentUri: Uri): DestinationDirectoryListingResult =
        DestinationDirectoryListingResult(
            DestinationDirectoryListingStatus.AVAILABLE,
            listChildDocuments(parentDocumentUri)
        )

    /** Retourne un flux lisible vers le document identifié, ou null si inaccessible. */
    fun openInputStream(documentUri: Uri): InputStream? = null

    /** Retourne l'URI du dossier existant (sans créer si absent), ou null si inexistant. */
    fun findExistingDirectory(folderName: String): Uri? = null

    /** Retourne l'URI du dossier nommé. Le crée s'il n'existe pas encore. */
    fun findOrCreateDirectory(folderName: String): Uri?

    /** Crée un fichier de sauvegarde et retourne son URI / chemin ou un identifiant technique. */
    fun createFile(destinationDirUri: Uri, fileName: String, mimeType: String): Uri?

    /** Ouvre un flux d'écriture vers le document identifié par son URI / chemin. */
    fun openOutputStream(documentUri: Uri): OutputStream?

    /** Écrit un texte brut dans un fichier de la destination. */
    fun createTextFile(destinationDirUri: Uri, fileName: String, text: String): Boolean

    /** Supprime le document identifié par son URI / chemin. */
    fun deleteDocument(documentUri: Uri): Boolean

    /** Renomme le document identifié et retourne son URI finale, sinon null. */
    fun renameDocument(documentUri: Uri, newName: String): Uri?

    /**
     * Recherche un enfant direct par nom.
     * Retourne null si introuvable ou si le dossier parent est inaccessible.
     * Ne jamais lancer d'exception depuis une implémentation de cette interface.
     */
    fun findChildDocumentByName(
        parentDocumentUri: Uri,
        fileName: String,
        expectedMimeType: String? = null
    ): Uri?
}
