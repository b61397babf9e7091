/*
 * Lists the five states a backup dashboard can report.
 */
package fr.bellefen.backup

enum class DashboardStatus {
    UP_TO_DATE,
    IN_PROGRESS,
    INCOMPLETE,
    ERROR,
    DESTINATION_INACCESSIBLE
}
