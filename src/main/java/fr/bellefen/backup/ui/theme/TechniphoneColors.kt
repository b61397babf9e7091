/*
 * Collects the app's raw palette as opaque ARGB constants in one object, and
 * TechniphoneLightColorScheme assigns several of them to Material roles.
 */
package fr.bellefen.backup.ui.theme

import androidx.compose.ui.graphics.Color

object TechniphoneColors {
    val deepBlue = Color(0xFF071A46)        // bleu foncé
    val primaryBlue = Color(0xFF0865F5)     // bleu principal
    val brightBlue = Color(0xFF168BFF)      // bleu clair
    val cyan = Color(0xFF12C7EA)
    val turquoise = Color(0xFF05C7AF)

    /**
     * Status and content-type accents come in pairs of a strong color and a pale Soft tint, and
     * the scheme uses errorSoft as errorContainer.
     */
    val success = Color(0xFF08B985)
    val successSoft = Color(0xFFE7FBF4)
    val video = Color(0xFF7958E8)
    val videoSoft = Color(0xFFF1EDFF)
    val document = Color(0xFFFFA412)
    val documentSoft = Color(0xFFFFF5DF)
    val warning = Color(0xFFE5A11A)
    val warningSoft = Color(0xFFFFF6DD)
    val error = Color(0xFFD84C5B)
    val errorSoft = Color(0xFFFDECEF)

    /**
     * Neutral backgrounds, borders and text shades, where surface and onAccent are plain white.
     */
    val background = Color(0xFFF6FAFF)
    val backgroundAccent = Color(0xFFEAF5FF)
    val surface = Color.White
    val surfaceTint = Color(0xFFF8FBFE)
    val border = Color(0xFFDDE9F7)
    val divider = Color(0xFFEAF1F9)
    val textPrimary = Color(0xFF0B1B43)
    val textSecondary = Color(0xFF526582)
    val textMuted = Color(0xFF8292AC)
    val onAccent = Color.White

    /**
     * Extra blues and a dark navy that TechniphoneLightColorScheme does not assign to any role.
     */
    val heroBlue = Color(0xFF075DEB)
    val heroCyan = Color(0xFF11C8D5)
    val glowBlue = Color(0xFFBBDFFF)
    val navySurface = Color(0xFF10244F)
}
