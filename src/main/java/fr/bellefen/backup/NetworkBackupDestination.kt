/*
 * A backup destination type that adds no members of its own.
 */
package fr.bellefen.backup

interface NetworkBackupDestination : BackupDestination
