/*
 * The kinds of file a backup session can produce or track.
 */
package fr.bellefen.backup

enum class BackupSessionArtifactType {
    TEMPORARY,
    PHOTO,
    VIDEO,
    CONTACTS,
    DOCUMENT,
    REPORT
}
