/*
 * Three-valued result of a content comparison, including when none was possible.
 */
package fr.bellefen.backup

enum class DestinationContentComparison {
    MATCH,
    DIFFERENT,
    UNAVAILABLE
}
