/*
 * Lists the five backup states that techniphoneStatusStyle turns into a label and colours.
 */
package fr.bellefen.backup.ui.components

enum class TechniphoneStatusKind {
    UP_TO_DATE,
    IN_PROGRESS,
    INCOMPLETE,
    ERROR,
    DESTINATION_UNAVAILABLE
}
