/*
 * Names the app's corner shapes, with radii growing from 13 to 26 dp.
 */
package fr.bellefen.backup.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object TechniphoneShapeTokens {
    val compact = RoundedCornerShape(13.dp)
    val control = RoundedCornerShape(17.dp)
    val card = RoundedCornerShape(22.dp)
    val hero = RoundedCornerShape(26.dp)
    /**
     * The integer 50 is a percentage, so it fully rounds the shorter side.
     */
    val pill = RoundedCornerShape(50)
}
