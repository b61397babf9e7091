package fr.bellefen.backup.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand palette shared by the colour scheme and by screens that need colours the Material scheme
 * has no slot for.
 */
object TechniphoneColors {
    val DeepBlue = Color(0xFF071A46)        // bleu foncé
    val PrimaryBlue = Color(0xFF0865F5)     // bleu principal
    val BrightBlue = Color(0xFF168BFF)      // bleu clair
    val Cyan = Color(0xFF12C7EA)
    val Turquoise = Color(0xFF05C7AF)

    /**
     * Each status colour has a Soft pair, a pale tint meant as the background behind the strong
     * colour.
     */
    val Success = Color(0xFF08B985)
    val SuccessSoft = Color(0xFFE7FBF4)
    val Video = Color(0xFF7958E8)
    val VideoSoft = Color(0xFFF1EDFF)
    val Document = Color(0xFFFFA412)
    val DocumentSoft = Color(0xFFFFF5DF)
    val Warning = Color(0xFFE5A11A)
    val WarningSoft = Color(0xFFFFF6DD)
    val Error = Color(0xFFD84C5B)
    val ErrorSoft = Color(0xFFFDECEF)

    /**
     * Surface and OnAccent are plain white, so text on accent fills and card backgrounds share one
     * white.
     */
    val Background = Color(0xFFF6FAFF)
    val BackgroundAccent = Color(0xFFEAF5FF)
    val Surface = Color.White
    val SurfaceTint = Color(0xFFF8FBFE)
    val Border = Color(0xFFDDE9F7)
    val Divider = Color(0xFFEAF1F9)
    val TextPrimary = Color(0xFF0B1B43)
    val TextSecondary = Color(0xFF526582)
    val TextMuted = Color(0xFF8292AC)
    val OnAccent = Color.White

    /**
     * Hero and glow colours are outside the Material scheme and must be used directly from this
     * object.
     */
    val HeroBlue = Color(0xFF075DEB)
    val HeroCyan = Color(0xFF11C8D5)
    val GlowBlue = Color(0xFFBBDFFF)
    val NavySurface = Color(0xFF10244F)
}
