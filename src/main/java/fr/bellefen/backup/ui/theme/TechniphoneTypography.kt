package fr.bellefen.backup.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3 default type scale; TechniphoneTheme reads it.
 */
val TechniphoneTypography = Typography()
