/*
 * Result of a catalog decision: Skip says whether the index already records the match, and Copy
 * carries a free target name.
 */
package fr.bellefen.backup

sealed class MediaDeduplicationDecision {
    data class Skip(val destinationName: String, val indexAlreadyPersisted: Boolean) : MediaDeduplicationDecision()
    data class Copy(val destinationName: String) : MediaDeduplicationDecision()
    data object VerificationUnavailable : MediaDeduplicationDecision()
}
