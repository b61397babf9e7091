package fr.bellefen.backup

/** Snapshot immuable des seules catégories d'archive demandées. */
data class BackupSelection(
    val includePhotos: Boolean,
    val includeVideos: Boolean,
    val includeContacts: Boolean,
    val includeDocuments: Boolean,
    /** Le compteur est indispensable : cocher Documents ne suffit pas s'il n'y a aucun dossier. */
    val selectedDocumentCount: Int
) {
    /**
     * Branch order matters: the empty-selection case is tested before the zero-document case.
     */
    fun verdict(): BackupSelectionVerdict = when {
        !includePhotos && !includeVideos && !includeContacts && !includeDocuments ->
            BackupSelectionVerdict.NO_CATEGORY_SELECTED
        // Documents checked with a count of 0 or less leaves nothing to run when no other category
        // is on.
        !includePhotos && !includeVideos && !includeContacts && selectedDocumentCount <= 0 ->
            BackupSelectionVerdict.NO_ACTIONABLE_DATA_SELECTED
        else -> BackupSelectionVerdict.ACTIONABLE
    }
}
