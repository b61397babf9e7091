/*
 * Each icon function builds a new ImageVector on every call, filling one closed path with black on
 * a 24 by 24 viewport; nothing is cached.
 */
package fr.bellefen.backup.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder art: one solid shape per icon on a 24 × 24 grid, the shapes telling the icons
 * apart; the caller's tint gives the colour.
 */
private fun solidIcon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

// Square
internal fun photosIcon() = solidIcon("Photos") {
    moveTo(3f, 3f); lineTo(21f, 3f); lineTo(21f, 21f); lineTo(3f, 21f); close()
}

// Play triangle
internal fun videosIcon() = solidIcon("Videos") {
    moveTo(5f, 3f); lineTo(21f, 12f); lineTo(5f, 21f); close()
}

// Disc
internal fun contactsIcon() = solidIcon("Contacts") {
    // One arc cannot end at its own start, so two large-arc sweeps of radius 9 go from (3,12) to
    // (21,12) and back, drawing a circle centred at (12,12).
    moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
}

// Portrait page
internal fun documentsIcon() = solidIcon("Documents") {
    moveTo(6f, 2f); lineTo(18f, 2f); lineTo(18f, 22f); lineTo(6f, 22f); close()
}

// Narrow plug
internal fun usbIcon() = solidIcon("UsbOtg") {
    moveTo(9f, 2f); lineTo(15f, 2f); lineTo(15f, 22f); lineTo(9f, 22f); close()
}

// Wide box
internal fun nasIcon() = solidIcon("Nas") {
    moveTo(2f, 7f); lineTo(22f, 7f); lineTo(22f, 17f); lineTo(2f, 17f); close()
}

// Flat ellipse
internal fun cloudIcon() = solidIcon("Cloud") {
    // The same two-arc method with radii 10 and 6 draws an ellipse centred at (12,14), spanning x
    // 2 to 22 and y 8 to 20.
    moveTo(2f, 14f); arcTo(10f, 6f, 0f, true, true, 22f, 14f); arcTo(10f, 6f, 0f, true, true, 2f, 14f); close()
}

// Shield
internal fun securityIcon() = solidIcon("Security") {
    moveTo(12f, 2f); lineTo(21f, 6f); lineTo(19f, 16f); lineTo(12f, 22f); lineTo(5f, 16f); lineTo(3f, 6f); close()
}

// Upward triangle
internal fun backupIcon() = solidIcon("Backup") {
    moveTo(12f, 3f); lineTo(21f, 20f); lineTo(3f, 20f); close()
}

// Diamond
internal fun successIcon() = solidIcon("Success") {
    // The corners sit at the midpoints of the grid edges, so the diamond reaches 2 and 22 on both
    // axes.
    moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close()
}

// Downward triangle
internal fun errorIcon() = solidIcon("Error") {
    moveTo(3f, 4f); lineTo(21f, 4f); lineTo(12f, 21f); close()
}
