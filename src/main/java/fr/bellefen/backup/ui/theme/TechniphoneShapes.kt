/*
 * Maps the shape tokens onto Material 3 size slots, with medium's 20 dp set inline.
 */
package fr.bellefen.backup.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val TechniphoneShapes: Shapes = Shapes(
    extraSmall = TechniphoneShapeTokens.compact,
    small = TechniphoneShapeTokens.control,
    medium = RoundedCornerShape(20.dp),
    large = TechniphoneShapeTokens.card,
    extraLarge = TechniphoneShapeTokens.hero,
)
