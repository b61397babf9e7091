/*
 * Draws three illustrations on Compose canvases from paths, rounded rectangles and gradients,
 * using colours from TechniphoneColors. The transfer scene multiplies each coordinate by a unit
 * equal to one hundredth of the smaller canvas side, so almost all of its shapes keep their
 * proportions inside a 100-unit square at the top-left corner. The orb and the shield use
 * fractions of the canvas width and height instead. None of the functions hold state, and because
 * later draw calls paint over earlier ones, the call order sets the layering.
 */
package fr.bellefen.backup.ui.illustrations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import fr.bellefen.backup.ui.theme.TechniphoneColors

@Composable
fun TechniphoneTransferIllustration(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Canvas(modifier = modifier) {
        // Drawing unit: one hundredth of the smaller canvas side.
        val s = size.minDimension / 100f
        // The compact offsets (8, 18 instead of 5, 11 units) move only the phone and the start
        // points of the streams. The curves' control and end points, the rotation pivot and the
        // right-hand shapes stay fixed, so the streams get shorter.
        val ox = if (compact) 8f else 5f
        val oy = if (compact) 18f else 11f

        // The centre is a fraction of the real width and height rather than units. On a non-square
        // canvas the glow follows the true middle while the other shapes stay in the top-left
        // square.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    TechniphoneColors.glowBlue.copy(alpha = 0.42f),
                    Color.Transparent,
                ),
            ),
            radius = 48f * s,
            center = Offset(size.width * 0.52f, size.height * 0.50f),
        )

        // Each pass moves the curve down and thins it: the widths are 4, 3.3 and 2.6 units. For
        // example, index 2 with compact off runs from (34, 55) to (79, 69) units.
        repeat(3) { index ->
            val path = Path().apply {
                moveTo((ox + 29f) * s, (oy + 34f + index * 5f) * s)
                cubicTo(
                    52f * s,
                    (34f + index * 6f) * s,
                    60f * s,
                    (58f + index * 4f) * s,
                    79f * s,
                    (63f + index * 3f) * s,
                )
            }
            drawPath(
                path = path,
                color = when (index) {
                    1 -> TechniphoneColors.cyan
                    else -> TechniphoneColors.brightBlue
                },
                alpha = 0.62f,
                style = Stroke(
                    width = (4f - index * 0.7f) * s,
                    cap = StrokeCap.Round,
                ),
            )
        }

        // Negative degrees turn counter-clockwise around a fixed pivot. Everything in this block
        // rotates as one: the phone body, its screen and its four tiles.
        rotate(degrees = -8f, pivot = Offset(22f * s, 48f * s)) {
            drawRoundRect(
                color = TechniphoneColors.deepBlue,
                topLeft = Offset(ox * s, oy * s),
                size = Size(31f * s, 63f * s),
                cornerRadius = CornerRadius(7f * s),
            )
            // The screen is inset 2.2 units on each side, since 31 − 2 × 2.2 = 26.6. It is inset 3
            // units at the top and 4 at the bottom, since 63 − 3 − 56 = 4.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFEAF5FF), Color(0xFF8DC9FF)),
                ),
                topLeft = Offset((ox + 2.2f) * s, (oy + 3f) * s),
                size = Size(26.6f * s, 56f * s),
                cornerRadius = CornerRadius(5f * s),
            )
            val colors = listOf(
                TechniphoneColors.brightBlue,
                TechniphoneColors.video,
                TechniphoneColors.success,
                TechniphoneColors.document,
            )
            // The four tiles sit 11 units apart and are 8 units tall, leaving 3-unit gaps. The
            // repeat count must match the size of the colour list, or the indexing fails.
            repeat(4) { index ->
                drawRoundRect(
                    color = colors[index],
                    topLeft = Offset((ox + 8f) * s, (oy + 10f + index * 11f) * s),
                    size = Size(13f * s, 8f * s),
                    cornerRadius = CornerRadius(2f * s),
                )
            }
        }

        // The shapes below are drawn unrotated in fixed units, and compact does not move them.
        drawRoundRect(
            color = TechniphoneColors.navySurface,
            topLeft = Offset(76f * s, 55f * s),
            size = Size(19f * s, 35f * s),
            cornerRadius = CornerRadius(4f * s),
        )
        drawRoundRect(
            color = TechniphoneColors.cyan,
            topLeft = Offset(79f * s, 79f * s),
            size = Size(13f * s, 6f * s),
            cornerRadius = CornerRadius(2f * s),
        )
        // This rectangle spans 45 to 57 units vertically, so it overlaps the top 2 units of the
        // box drawn above.
        drawRect(
            color = Color(0xFFCBD7E7),
            topLeft = Offset(80f * s, 45f * s),
            size = Size(11f * s, 12f * s),
        )
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(Color(0xFF526680), Color(0xFF1A2944)),
            ),
            topLeft = Offset(67f * s, 13f * s),
            size = Size(25f * s, 29f * s),
            cornerRadius = CornerRadius(5f * s),
        )
        // The bars start at 70, 75, 80 and 85 units and are 3.2 units wide, so the last one ends
        // at 88.2, inside the block that spans 67 to 92.
        repeat(4) { index ->
            drawRoundRect(
                color = Color(0xFF0A1730),
                topLeft = Offset((70f + index * 5f) * s, 18f * s),
                size = Size(3.2f * s, 17f * s),
                cornerRadius = CornerRadius(1f * s),
            )
        }
    }
}

@Composable
fun TechniphoneSuccessOrb(
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Both circles use drawCircle's default centre, the canvas middle. The halo fades to
            // transparent at half the smaller side, and the solid disc covers 34 % of that side.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.White,
                        TechniphoneColors.successSoft,
                        Color.Transparent,
                    ),
                ),
                radius = size.minDimension * 0.5f,
            )
            drawCircle(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFF48E6AF), TechniphoneColors.success),
                ),
                radius = size.minDimension * 0.34f,
            )
            // The points are separate fractions of width and height, so on a non-square box the
            // check mark stretches while the circles stay round.
            val check = Path().apply {
                moveTo(size.width * 0.34f, size.height * 0.51f)
                lineTo(size.width * 0.46f, size.height * 0.63f)
                lineTo(size.width * 0.69f, size.height * 0.38f)
            }
            drawPath(
                path = check,
                color = Color.White,
                style = Stroke(
                    width = size.minDimension * 0.055f,
                    cap = StrokeCap.Round,
                ),
            )
        }
    }
}

@Composable
fun TechniphoneShieldMark(
    modifier: Modifier = Modifier,
) {
    // The circular gradient fills whatever size the modifier gives. The canvas inside is fixed at
    // 34 dp and centred, so the shield does not scale with the mark.
    Box(
        modifier = modifier
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        TechniphoneColors.primaryBlue,
                        TechniphoneColors.cyan,
                    ),
                ),
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(34.dp)) {
            // The outline is mirror-symmetric about x = 0.5, with point pairs at 0.86/0.14,
            // 0.81/0.19 and 0.70/0.30.
            val shield = Path().apply {
                moveTo(size.width * 0.50f, size.height * 0.08f)
                lineTo(size.width * 0.86f, size.height * 0.24f)
                lineTo(size.width * 0.81f, size.height * 0.67f)
                quadraticTo(size.width * 0.70f, size.height * 0.88f, size.width * 0.50f, size.height * 0.96f)
                quadraticTo(size.width * 0.30f, size.height * 0.88f, size.width * 0.19f, size.height * 0.67f)
                lineTo(size.width * 0.14f, size.height * 0.24f)
                close()
            }
            drawPath(
                path = shield,
                color = Color.White,
                style = Stroke(width = 2.4.dp.toPx()),
            )
            // The two lines share the point (0.47, 0.65), and their round caps join them into one
            // tick.
            drawLine(
                color = Color.White,
                start = Offset(size.width * 0.36f, size.height * 0.53f),
                end = Offset(size.width * 0.47f, size.height * 0.65f),
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = Color.White,
                start = Offset(size.width * 0.47f, size.height * 0.65f),
                end = Offset(size.width * 0.68f, size.height * 0.40f),
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}
