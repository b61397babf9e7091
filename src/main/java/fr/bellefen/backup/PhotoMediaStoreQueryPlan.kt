/*
 * Flags describing how a photo MediaStore query is built.
 */
package fr.bellefen.backup

data class PhotoMediaStoreQueryPlan(
    val usesAllExternalVolumes: Boolean,
    val includesRelativePath: Boolean
)
