/*
 * Holds one manual backup's identifier, destination, content flags and chosen document URIs as
 * strings.
 */
package fr.bellefen.backup

data class ManualBackupSession(
    val sessionId: String,
    val destinationUri: String,
    val destinationKey: String,
    val includePhotos: Boolean,
    val includeVideos: Boolean,
    val includeContacts: Boolean,
    val documentUris: List<String>
)
