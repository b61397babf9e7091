package fr.bellefen.backup.ui.theme

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Light scheme only: the theme has no dark variant, so any slot left out takes the Material 3
 * light default.
 */
val TechniphoneLightColorScheme = lightColorScheme(
    primary = TechniphoneColors.PrimaryBlue,
    onPrimary = TechniphoneColors.OnAccent,
    primaryContainer = TechniphoneColors.BackgroundAccent,
    onPrimaryContainer = TechniphoneColors.DeepBlue,

    secondary = TechniphoneColors.Cyan,
    onSecondary = TechniphoneColors.DeepBlue,
    secondaryContainer = Color(0xFFDDF6FD),
    onSecondaryContainer = TechniphoneColors.DeepBlue,

    tertiary = TechniphoneColors.Turquoise,
    onTertiary = TechniphoneColors.OnAccent,
    tertiaryContainer = Color(0xFFDFF7F2),
    onTertiaryContainer = TechniphoneColors.DeepBlue,

    background = TechniphoneColors.Background,
    onBackground = TechniphoneColors.TextPrimary,
    surface = TechniphoneColors.Surface,
    onSurface = TechniphoneColors.TextPrimary,
    surfaceVariant = TechniphoneColors.SurfaceTint,
    onSurfaceVariant = TechniphoneColors.TextSecondary,

    error = TechniphoneColors.Error,
    onError = TechniphoneColors.OnAccent,
    errorContainer = TechniphoneColors.ErrorSoft,
    onErrorContainer = Color(0xFF7D2631),

    outline = TechniphoneColors.Border,
    outlineVariant = TechniphoneColors.Divider
)
