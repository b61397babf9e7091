/*
 * Decides, for each source item, whether to skip it, copy it or report that its content can't be
 * checked. It uses an in-memory list of index entries and a name-to-file map of the destination.
 * decide checks the index first, then asks the caller's content comparison about candidate files,
 * and otherwise picks a free name. register updates all three collections so that later decide
 * calls on the same catalog see the new file.
 */
package fr.bellefen.backup

/**
 * Pure catalog implementing deterministic deduplication policy. Ambiguous destination state yields an explicit unavailable decision.
 */
class MediaDeduplicationCatalog(
    indexEntries: Collection<DestinationMediaIndexEntry>,
    destinationFiles: Collection<DestinationMediaFile>,
) {
    private val entries = indexEntries.toMutableList()
    /**
     * If two files share a name, the last one is kept.
     */
    private val filesByName = destinationFiles.associateBy { it.name }.toMutableMap()
    /**
     * Files whose names are outside this set count as unindexed in the size-only candidate search.
     */
    private val indexedDestinationNames = indexEntries.mapTo(mutableSetOf()) { it.destinationName }

    fun decide(
        source: MediaIdentity,
        compareContent: (DestinationMediaFile) -> DestinationContentComparison,
    ): MediaDeduplicationDecision {
        // An index hit skips without reading any content, provided the file still exists and the
        // sizes agree or either size is unknown.
        entries.firstOrNull { sameIndexedSource(it.identity, source) && destinationMatches(it, source) }?.let {
            return MediaDeduplicationDecision.Skip(it.destinationName, indexAlreadyPersisted = true)
        }

        // A proven source candidate is compared first. A matching file under another name must not cause a copy.
        val candidates = buildList {
            addAll(
                entries
                    .asSequence()
                    .filter { sameMetadata(it.identity, source) }
                    .mapNotNull { filesByName[it.destinationName] },
            )
            // These are files named as this catalog would name the source, plus the
            // "<sourceId>_<name>" form.
            addAll(filesByName.values.asSequence().filter { hasPlausibleNameFor(it, source) })
            // Any unindexed file with a compatible size also qualifies, so the content comparison
            // may run on many files; distinct removes repeats across the three sources.
            addAll(filesByName.values.asSequence().filter { it.name !in indexedDestinationNames }.filter { hasCompatibleSize(it, source) })
        }.distinct()
        var unavailable = false
        // A MATCH returns at once, but a single UNAVAILABLE with no later match blocks the copy.
        candidates.forEach { candidate ->
            when (compareContent(candidate)) {
                DestinationContentComparison.MATCH -> return MediaDeduplicationDecision.Skip(candidate.name, indexAlreadyPersisted = false)
                DestinationContentComparison.DIFFERENT -> Unit
                DestinationContentComparison.UNAVAILABLE -> unavailable = true
            }
        }
        if (unavailable) return MediaDeduplicationDecision.VerificationUnavailable

        return MediaDeduplicationDecision.Copy(availableDestinationName(source))
    }

    fun register(identity: MediaIdentity, destinationName: String, destinationSize: Long?) {
        // Drops entries with the same kind, source id and metadata, so registering again replaces
        // the entry rather than adding a second one.
        entries.removeAll { sameIndexedSource(it.identity, identity) }
        entries += DestinationMediaIndexEntry(identity, destinationName)
        indexedDestinationNames += destinationName
        filesByName[destinationName] = DestinationMediaFile(destinationName, destinationSize)
    }

    private fun destinationMatches(entry: DestinationMediaIndexEntry, source: MediaIdentity): Boolean {
        val file = filesByName[entry.destinationName] ?: return false
        return source.size == null || file.size == null || source.size == file.size
    }

    /**
     * For example, photo.jpg with sourceId 42 becomes photo.jpg, then photo_42.jpg, then
     * photo_42_2.jpg and so on; a name such as ".nomedia" (dot at 0) keeps its whole text as the
     * stem.
     */
    private fun availableDestinationName(source: MediaIdentity): String {
        val safe = sanitizePortableFileName(source.originalName)
        if (safe !in filesByName) return safe
        val dot = safe.lastIndexOf('.')
        val stem = if (dot > 0) safe.substring(0, dot) else safe
        val extension = if (dot > 0) safe.substring(dot) else ""
        val candidate = stem + "_" + source.sourceId + extension
        if (candidate !in filesByName) return candidate
        var index = 2
        while (true) {
            val candidateWithIndex = stem + "_" + source.sourceId + "_" + index + extension
            if (candidateWithIndex !in filesByName) return candidateWithIndex
            index += 1
        }
    }

    /**
     * An unknown size on either side counts as compatible.
     */
    private fun hasCompatibleSize(file: DestinationMediaFile, source: MediaIdentity): Boolean = source.size == null || file.size == null || source.size == file.size

    private fun hasPlausibleNameFor(file: DestinationMediaFile, source: MediaIdentity): Boolean {
        val safe = sanitizePortableFileName(source.originalName)
        val dot = safe.lastIndexOf('.')
        val stem = if (dot > 0) safe.substring(0, dot) else safe
        val extension = if (dot > 0) safe.substring(dot) else ""
        return file.name == safe ||
            file.name == "${source.sourceId}_$safe" ||
            file.name == "${stem}_${source.sourceId}$extension" ||
            (file.name.startsWith("${stem}_${source.sourceId}_") && file.name.endsWith(extension))
    }
}
