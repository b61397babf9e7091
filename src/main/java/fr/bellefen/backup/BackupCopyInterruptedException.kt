/*
 * Signals that a copy was stopped partway, carrying a fixed French message.
 */
package fr.bellefen.backup

class BackupCopyInterruptedException : Exception("La copie a été interrompue.")
