package fr.bellefen.backup.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ActivityScenario
import fr.bellefen.backup.AppTestSupport
import fr.bellefen.backup.MainActivity
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupCardsTest : AppTestSupport() {

    private fun colorsDrawn(content: @Composable () -> Unit): Set<Int> {
        var pixels = IntArray(0)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { TechniphoneTheme(content) } }
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            }
        }
        return pixels.toSet()
    }

    private fun Set<Int>.has(color: Color) = contains(color.toArgb())

    @Test
    fun statusAndResultCardsTakeTheirStyleFromTheKindAndTheErrorCount() {
        val error = colorsDrawn { BackupStatusCard(kind = TechniphoneStatusKind.ERROR, description = "Échec") }
        val unreachable = colorsDrawn { BackupStatusCard(kind = TechniphoneStatusKind.DESTINATION_UNAVAILABLE, description = "Clé absente") }
        assertEquals(listOf(true, false), listOf(error.has(TechniphoneColors.errorSoft), error.has(TechniphoneColors.documentSoft)))
        assertEquals(listOf(false, true), listOf(unreachable.has(TechniphoneColors.errorSoft), unreachable.has(TechniphoneColors.documentSoft)))

        val clean = colorsDrawn { BackupResultCard(copied = 3, skipped = 1, errors = 0, volume = "3 Mo") }
        val failed = colorsDrawn { BackupResultCard(copied = 3, skipped = 1, errors = 2, volume = "3 Mo") }
        assertEquals(listOf(true, false), listOf(clean.has(TechniphoneColors.successSoft), clean.has(TechniphoneColors.errorSoft)))
        assertEquals(listOf(false, true), listOf(failed.has(TechniphoneColors.successSoft), failed.has(TechniphoneColors.errorSoft)))
    }
}
