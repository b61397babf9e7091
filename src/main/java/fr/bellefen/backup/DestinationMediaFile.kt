/*
 * A destination file's name and its size, which may be null.
 */
package fr.bellefen.backup

data class DestinationMediaFile(
    val name: String,
    val size: Long?
)
