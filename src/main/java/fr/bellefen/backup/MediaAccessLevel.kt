/*
 * Lists three levels of media access: full, limited and denied.
 */
package fr.bellefen.backup

enum class MediaAccessLevel { FULL, LIMITED, DENIED }
