/*
 * The start command: Robolectric stands in for the device. Registers the stand-ins on the folders
 * given as -Dmedia, -Dcontacts, -Ddestination and -Ddocuments (empty folders under target/device
 * when left out), starts WorkManager and the refusing licence server, launches MainActivity, prints
 * the texts on screen and writes a PNG of it (-Dpng, target/start-screen.png by default).
 */
package fr.bellefen.backup.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.bellefen.backup.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        fun folder(name: String) = File(System.getProperty(name)?.takeIf { it.isNotBlank() } ?: "target/device/$name")
        StandIns.register(context, StandIns.Folders(folder("media"), folder("contacts"), folder("destination"), folder("documents")))
        // Robolectric does not start the manifest's providers: start WorkManager's startup provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        RefusingLicenceServer().use { server ->
            StandIns.pointLicenceSettingAt(context, server.baseUrl)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitForIdle()
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                    .fetchSemanticsNodes()
                    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                    .forEach(::println)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File(System.getProperty("png")?.takeIf { it.isNotBlank() } ?: "target/start-screen.png")
                    png.absoluteFile.parentFile?.mkdirs()
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("PNG: ${png.absolutePath}")
                }
            }
        }
    }
}
