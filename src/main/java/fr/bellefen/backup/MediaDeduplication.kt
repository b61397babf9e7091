/*
 * Helpers for deduplicating backed-up media: they hash an identity's metadata into a stable key,
 * compare identities field by field, and turn original names into portable file names.
 */
package fr.bellefen.backup

import java.security.MessageDigest

/**
 * Absent values become empty fields before hashing, so a null size and a missing date hash alike;
 * the result is 64 lowercase hex characters.
 */
fun MediaIdentity.stableIndexKey(): String = sha256Text(listOf(kind.name, sourceId.toString(), originalName, size?.toString().orEmpty(), dateAdded?.toString().orEmpty(), dateModified?.toString().orEmpty(), dateTaken?.toString().orEmpty()).joinToString("|"))

internal fun sameIndexedSource(self: MediaIdentity, other: MediaIdentity): Boolean = self.kind == other.kind && self.sourceId == other.sourceId && sameMetadata(self, other)

internal fun sameMetadata(self: MediaIdentity, other: MediaIdentity): Boolean =
    self.kind == other.kind &&
        self.originalName == other.originalName &&
        self.size == other.size &&
        self.dateAdded == other.dateAdded &&
        self.dateModified == other.dateModified &&
        self.dateTaken == other.dateTaken

/**
 * Each slash, backslash and :*?"<>| becomes '_', and a blank name falls back to "media".
 */
fun sanitizePortableFileName(fileName: String): String = fileName
    .replace("/", "_")
    .replace("\\", "_")
    .replace(Regex("[:*?\"<>|]"), "_")
    .ifBlank { "media" }

fun sha256Text(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}
