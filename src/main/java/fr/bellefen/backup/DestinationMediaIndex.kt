package fr.bellefen.backup

import java.util.Base64

/**
 * Text fields are URL-safe Base64 so a "|" inside a name cannot shift the fields; null numbers and
 * a null session id become empty fields.
 */
fun encodeMediaIndexEntry(entry: DestinationMediaIndexEntry): String = listOf(
    "2",
    entry.identity.kind.name,
    entry.identity.sourceId.toString(),
    encodeIndexText(entry.identity.originalName),
    encodeNullableLong(entry.identity.size),
    encodeNullableLong(entry.identity.dateAdded),
    encodeNullableLong(entry.identity.dateModified),
    encodeNullableLong(entry.identity.dateTaken),
    encodeIndexText(entry.destinationName),
    entry.createdBySessionId?.let(::encodeIndexText).orEmpty(),
).joinToString("|")

fun decodeMediaIndexEntry(value: String): DestinationMediaIndexEntry? = try {
    val p = value.trim().split('|')
    // Version "1" lines have 9 fields and no session id; version "2" adds a tenth, which may be
    // empty when no session created the copy.
    if (p.size !in setOf(9, 10) || p[0] !in setOf("1", "2")) {
        null
    } else {
        DestinationMediaIndexEntry(
            MediaIdentity(
                BackupMediaKind.valueOf(p[1]), p[2].toLong(), decodeIndexText(p[3]),
                decodeNullableLong(p[4]), decodeNullableLong(p[5]), decodeNullableLong(p[6]), decodeNullableLong(p[7]),
            ),
            decodeIndexText(p[8]),
            p.getOrNull(9)?.takeIf { it.isNotEmpty() }?.let(::decodeIndexText),
        )
    }
} catch (_: Exception) {
    null
}

private fun encodeIndexText(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

private fun decodeIndexText(value: String): String =
    String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)

private fun encodeNullableLong(value: Long?): String = value?.toString().orEmpty()

private fun decodeNullableLong(value: String): Long? = value.takeIf(String::isNotBlank)?.toLong()
