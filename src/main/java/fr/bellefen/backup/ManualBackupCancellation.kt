/*
 * Serializes a backup session manifest to a line-based text form and parses it back, alongside two
 * small helpers for artifact typing and hashing. encodeManifest writes a header line, a blank
 * line, then one line per artifact. Every field is Base64-url encoded, so the '|' and newline
 * separators cannot appear inside a field. decodeManifest reverses this and yields null instead of
 * throwing on malformed input. Null optional fields are written as empty text and read back as
 * null, so an empty string also comes back as null.
 */
package fr.bellefen.backup

import java.security.MessageDigest
import java.util.Base64

/**
 * The result depends only on kind: PHOTO gives PHOTO and every other media kind gives VIDEO.
 */
internal fun BackupSessionArtifactType.forMedia(kind: BackupMediaKind): BackupSessionArtifactType =
    if (kind == BackupMediaKind.PHOTO) BackupSessionArtifactType.PHOTO else BackupSessionArtifactType.VIDEO

/**
 * Produces 64 lowercase hex characters, two per digest byte.
 */
internal fun hashForSessionProof(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }

// Header and artifact lines; each field is Base64-url encoded and fields are separated by '|'.
internal fun encodeManifest(manifest: BackupSessionManifest): String {
    // The leading "1" is a format marker that decodeManifest requires, and it rejects any header
    // that is not exactly these seven fields.
    val header = listOf(
        "1",
        manifest.sessionId,
        manifest.destinationKey,
        manifest.initialCheckpoints.photoId.toString(),
        manifest.initialCheckpoints.videoId.toString(),
        manifest.initialCheckpoints.contactCheckpoint.updateTime.toString(),
        manifest.initialCheckpoints.contactCheckpoint.lookupKey,
    ).joinToString("|", transform = ::encodeManifestText)
    val artifacts = manifest.artifacts.joinToString("\n") { artifact ->
        listOf(
            artifact.id,
            artifact.type.name,
            artifact.documentUri,
            artifact.expectedName,
            artifact.expectedSize?.toString().orEmpty(),
            artifact.sha256.orEmpty(),
            artifact.mediaIndexKey.orEmpty(),
            artifact.indexRemoved.toString(),
            artifact.fileDeleted.toString(),
        ).joinToString("|", transform = ::encodeManifestText)
    }
    // With no artifacts the result is the header followed by the blank-line separator, which
    // decodes to an empty artifact list.
    return listOf(header, artifacts).joinToString("\n\n")
}

internal fun decodeManifest(value: String): BackupSessionManifest? = try {
    // limit = 2 keeps the artifact section whole, so only the first blank line splits header from
    // artifacts.
    val sections = value.split("\n\n", limit = 2)
    val header = sections.first().split('|').map(::decodeManifestText)
    require(header.size == 7 && header[0] == "1")
    val artifacts = sections.getOrNull(1).orEmpty()
        .lineSequence()
        .filter { it.isNotBlank() }
        .map { line ->
            val parts = line.split('|').map(::decodeManifestText)
            require(parts.size == 9)
            BackupSessionArtifact(
                id = parts[0],
                type = BackupSessionArtifactType.valueOf(parts[1]),
                documentUri = parts[2],
                expectedName = parts[3],
                expectedSize = parts[4].takeIf(String::isNotBlank)?.toLong(),
                sha256 = parts[5].takeIf(String::isNotBlank),
                mediaIndexKey = parts[6].takeIf(String::isNotBlank),
                indexRemoved = parts[7].toBooleanStrict(),
                fileDeleted = parts[8].toBooleanStrict(),
            )
        }
        .toList()
    BackupSessionManifest(
        sessionId = header[1],
        destinationKey = header[2],
        initialCheckpoints = DestinationBackupCheckpointSnapshot(
            photoId = header[3].toLong(),
            videoId = header[4].toLong(),
            contactCheckpoint = ContactBackupCheckpoint(
                updateTime = header[5].toLong(),
                lookupKey = header[6],
            ),
        ),
        artifacts = artifacts,
    )
} catch (e: Exception) {
    // Bad Base64, wrong field counts, unknown artifact types, non-numeric numbers or booleans
    // other than exactly "true" or "false" all end here as null.
    null
}

private fun encodeManifestText(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

private fun decodeManifestText(value: String): String =
    String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
