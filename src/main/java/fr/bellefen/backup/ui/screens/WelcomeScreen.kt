/*
 * Draws a welcome screen in Compose: a full-screen vertical gradient, a translucent decorative
 * shape in the top-right corner, and a centred column on top that scrolls. The column holds, in
 * order, a shield mark, a two-colour title, a subtitle, a transfer illustration, a row of three
 * feature tiles, two buttons and a credit line. It keeps no state of its own beyond the scroll
 * position. The two buttons only call the `onStart` and `onLearnMore` callbacks, so the caller
 * decides what happens next. `WelcomeFeature` builds each of the three tiles.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.illustrations.TechniphoneShieldMark
import fr.bellefen.backup.ui.components.BackupPrimaryButton
import fr.bellefen.backup.ui.components.BackupSecondaryButton
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.illustrations.TechniphoneTransferIllustration
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneShapeTokens
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * The caller's `modifier` goes only to the outer `Box`, so sizing or padding passed in frames the
 * whole screen. Every inner element builds on a fresh `Modifier`.
 */
@Composable
fun WelcomeScreen(
    onStart: () -> Unit,
    onLearnMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        TechniphoneColors.backgroundAccent,
                        TechniphoneColors.background,
                        TechniphoneColors.surface,
                    ),
                ),
            )
            .padding(horizontal = TechniphoneSpacing.screenHorizontal),
    ) {
        // Declared before the `Column`, so it is drawn underneath the content. Padding comes
        // before `background`, so the 28dp top gap stays unpainted. Its width is 42% of the area
        // left after the horizontal screen padding: on 360dp of content that is about 151dp by
        // 150dp, close to a circle. Narrower screens give a flatter pill.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 28.dp)
                .background(TechniphoneColors.cyan.copy(alpha = 0.10f), CircleShape)
                .fillMaxWidth(0.42f)
                .height(150.dp),
        )
        // `verticalScroll` comes before `padding`, so the vertical padding scrolls with the
        // content instead of staying fixed at the viewport edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = TechniphoneSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TechniphoneShieldMark(Modifier.size(76.dp))
            Text(
                text = buildAnnotatedString {
                    // Both spans set their own colour, which overrides the `color` argument below.
                    // The two words are appended with no space between them.
                    withStyle(SpanStyle(color = TechniphoneColors.deepBlue)) { append("Orbalis") }
                    withStyle(SpanStyle(color = TechniphoneColors.brightBlue)) { append("Backup") }
                },
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                color = TechniphoneColors.deepBlue,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Sauvegardez vos données\nen toute sécurité",
                style = MaterialTheme.typography.titleMedium,
                color = TechniphoneColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            TechniphoneTransferIllustration(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TechniphoneSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // Each `weight(1f)` tile gets a third of the row width after the two `xs` gaps.
                // Because the row aligns to `Top`, a label that wraps makes its tile taller
                // without shifting the other tiles.
                WelcomeFeature("Sécurisé", TechniphoneIcons.security, Modifier.weight(1f))
                WelcomeFeature("Clé USB OTG", TechniphoneIcons.usbOtg, Modifier.weight(1f))
                WelcomeFeature("Cloud & NAS", TechniphoneIcons.cloud, Modifier.weight(1f))
            }
            BackupPrimaryButton(
                text = "Commencer",
                onClick = onStart,
                icon = TechniphoneIcons.backup,
            )
            BackupSecondaryButton(
                text = "En savoir plus",
                onClick = onLearnMore,
            )
            Text(
                text = "par Orbalis",
                style = MaterialTheme.typography.labelSmall,
                color = TechniphoneColors.textMuted,
            )
        }
    }
}

/**
 * Renders one feature tile with an icon above a short centred label. The caller supplies the width
 * through `modifier`.
 */
@Composable
private fun WelcomeFeature(label: String, icon: ImageVector, modifier: Modifier = Modifier) {
    // At 90% opacity the screen gradient shows faintly through the tile. The 2dp shadow is what
    // separates it from the background, since tonal elevation is zero.
    Surface(
        modifier = modifier,
        shape = TechniphoneShapeTokens.control,
        color = TechniphoneColors.surface.copy(alpha = 0.90f),
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has a `null` content description because the label below it already says
            // what the tile means.
            Icon(icon, contentDescription = null, modifier = Modifier.size(25.dp), tint = TechniphoneColors.primaryBlue)
            Text(label, style = MaterialTheme.typography.labelSmall, color = TechniphoneColors.deepBlue, textAlign = TextAlign.Center)
        }
    }
}
