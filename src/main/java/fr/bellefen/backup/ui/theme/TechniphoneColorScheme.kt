/*
 * Builds the app's light Material 3 color scheme by assigning palette colors from
 * TechniphoneColors to Material roles. Three container and on-container tints are written inline
 * as hex values. TechniphoneTheme passes this scheme to MaterialTheme, so components read these
 * roles through MaterialTheme.colorScheme. Any role not named here keeps the lightColorScheme
 * default.
 */
package fr.bellefen.backup.ui.theme

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Each on-role is the content color drawn over its paired role, for example white onPrimary over
 * primaryBlue.
 */
val TechniphoneLightColorScheme = lightColorScheme(
    primary = TechniphoneColors.primaryBlue,
    onPrimary = TechniphoneColors.onAccent,
    primaryContainer = TechniphoneColors.backgroundAccent,
    onPrimaryContainer = TechniphoneColors.deepBlue,

    secondary = TechniphoneColors.cyan,
    onSecondary = TechniphoneColors.deepBlue,
    secondaryContainer = Color(0xFFDDF6FD),
    onSecondaryContainer = TechniphoneColors.deepBlue,

    tertiary = TechniphoneColors.turquoise,
    onTertiary = TechniphoneColors.onAccent,
    tertiaryContainer = Color(0xFFDFF7F2),
    onTertiaryContainer = TechniphoneColors.deepBlue,

    background = TechniphoneColors.background,
    onBackground = TechniphoneColors.textPrimary,
    surface = TechniphoneColors.surface,
    onSurface = TechniphoneColors.textPrimary,
    surfaceVariant = TechniphoneColors.surfaceTint,
    onSurfaceVariant = TechniphoneColors.textSecondary,

    error = TechniphoneColors.error,
    onError = TechniphoneColors.onAccent,
    errorContainer = TechniphoneColors.errorSoft,
    onErrorContainer = Color(0xFF7D2631),

    outline = TechniphoneColors.border,
    outlineVariant = TechniphoneColors.divider
)
