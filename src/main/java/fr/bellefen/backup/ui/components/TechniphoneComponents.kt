/*
 * Shared building blocks for the app's screens: a header, a section title and two full-width
 * buttons. Both public buttons hand their arguments to one private renderer together with a style
 * from TechniphoneButtonStyles. Size, shape, colours and elevation therefore come from that style
 * object, and only text, icon, click handler and enabled state differ per call.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * Screen header: bold title over a secondary subtitle, below the status bar.
 */
@Composable
fun TechniphoneTopBar(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // The Surface takes the caller's modifier and fills the width, so its colour runs behind the
    // status bar; statusBarsPadding on the inner Column pushes only the text below it.
    Surface(modifier = modifier.fillMaxWidth(), color = TechniphoneColors.surface) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = TechniphoneSpacing.screenHorizontal, vertical = TechniphoneSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.xxs),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = TechniphoneColors.deepBlue, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = TechniphoneColors.textSecondary)
        }
    }
}

/**
 * Section heading with one optional trailing label.
 */
@Composable
fun TechniphoneSectionTitle(
    title: String,
    label: String? = null,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pushes the label to the far end; with a null label, the title stands alone at
    // the start.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = TechniphoneColors.textPrimary, fontWeight = FontWeight.Bold)
        label?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = TechniphoneColors.primaryBlue) }
    }
}

/**
 * Primary and secondary buttons differ only in the style object passed to the shared renderer.
 */
@Composable
fun BackupPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) = TechniphoneStyledButton(TechniphoneButtonStyles.Primary, text, onClick, modifier, enabled, icon)

@Composable
fun BackupSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) = TechniphoneStyledButton(TechniphoneButtonStyles.Secondary, text, onClick, modifier, enabled, icon)

@Composable
private fun TechniphoneStyledButton(
    style: TechniphoneButtonStyle,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    icon: ImageVector?,
) {
    // The caller's modifier comes first, then full width and the style's minimum height. A caller
    // can add spacing, but the button still spans the width it is given and may grow taller than
    // the minimum.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = style.minHeight),
        enabled = enabled,
        shape = style.shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = style.containerColor,
            contentColor = style.contentColor,
            disabledContainerColor = style.disabledContainerColor,
            disabledContentColor = style.disabledContentColor,
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = style.elevation),
    ) {
        // The icon has no content description because the text that follows already labels the
        // button. The spacer is added only with the icon, so a text-only button has no leading
        // gap.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(TechniphoneSpacing.xs))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}
