/*
 * Picks which stored manual backup session, if any, the UI should still treat as active.
 */
package fr.bellefen.backup.ui.screens

internal fun restoreActiveManualSessionId(
    storedSessionId: String?,
    consumedSessionId: String?,
): String? {
    val storedId = storedSessionId?.takeIf(String::isNotBlank) ?: return null
    // Returns null for a session that was already consumed.
    return storedId.takeUnless { it == consumedSessionId }
}
