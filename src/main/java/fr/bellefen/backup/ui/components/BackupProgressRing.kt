/*
 * Draws the backup progress ring, choosing between two branches on whether progress is null. A
 * null progress shows Material's animated indeterminate spinner with a label and returns early.
 * Otherwise the value is clamped to 0..1, exposed as progress-bar semantics, and painted as a grey
 * track with a clockwise arc from the top and a percentage in the centre.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.theme.TechniphoneColors
import kotlin.math.roundToInt

/**
 * Indicateur de progression circulaire de la sauvegarde.
 *
 * Quand [progress] est non nul : affiche un arc proportionnel + un pourcentage au centre.
 * Quand [progress] est nul : affiche un [CircularProgressIndicator] indéterminé animé +
 * un libellé au centre. Dans ce cas, aucune information de progression n'est exposée
 * à l'accessibilité.
 */
@Composable
fun BackupProgressRing(
    progress: Float?,
    modifier: Modifier = Modifier,
    size: Dp = 112.dp,
    strokeWidth: Dp = 10.dp,
    centerText: String? = progress?.let { "${(it.coerceIn(0f, 1f) * 100).roundToInt()} %" },
) {
    if (progress == null) {
        Box(
            modifier = modifier.size(size = size),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(size = size),
                color = TechniphoneColors.cyan,
                strokeWidth = strokeWidth,
                trackColor = TechniphoneColors.border,
            )
            // With null progress the default centerText is also null, so the label falls back to
            // "En cours" unless the caller passes one.
            Text(
                text = centerText ?: "En cours",
                color = TechniphoneColors.deepBlue,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        return
    }

    // Clamping keeps out-of-range input usable: 1.3 becomes 1, giving a full ring and "100 %", and
    // -0.2 becomes 0.
    val safeProgress = progress.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .size(size = size)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(safeProgress, 0f..1f) },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(size = size)) {
            val stroke = strokeWidth.toPx()
            val radiusInset = stroke / 2f
            // this.size is the canvas size in pixels, not the Dp parameter of the same name.
            // Shrinking by one stroke and offsetting by half a stroke keeps the whole stroke
            // inside the canvas: 112dp with a 10dp stroke gives a 102dp arc starting at 5dp.
            val arcSize = Size(width = this.size.width - stroke, height = this.size.height - stroke)

            // The full track is drawn first so that the progress arc painted next sits on top of
            // it.
            drawArc(
                color = TechniphoneColors.border,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(radiusInset, radiusInset),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // A start of -90° puts the origin at 12 o'clock, so a progress of 0.25 sweeps 90°
            // clockwise to 3 o'clock.
            drawArc(
                color = TechniphoneColors.cyan,
                startAngle = -90f,
                sweepAngle = 360f * safeProgress,
                useCenter = false,
                topLeft = Offset(radiusInset, radiusInset),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // The default centerText already holds the rounded percentage, so 0.456 gives "46 %". This
        // fallback applies only when the caller passes null explicitly.
        Text(
            text = centerText ?: "${(safeProgress * 100).roundToInt()} %",
            color = TechniphoneColors.deepBlue,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
