package fr.bellefen.backup

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import fr.bellefen.backup.stubs.StandIns
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * A device made of the stand-ins over temporary folders, and the app launched on it; pickers and
 * permission dialogs are answered as activity results.
 */
abstract class AppTestSupport {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    protected val context: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var folders: StandIns.Folders
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Puts the device's files in place before the stand-ins read them. */
    protected open fun prepareDevice() = Unit

    @Before
    fun setUpDevice() {
        folders = StandIns.Folders(
            media = temp.newFolder("DCIM"),
            contacts = temp.newFolder("contacts"),
            destination = File(temp.newFolder("usb"), "Sauvegarde").apply { mkdirs() },
            documents = File(temp.newFolder("docs"), "Documents").apply { mkdirs() },
        )
        prepareDevice()
        StandIns.register(context, folders)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    protected fun mediaFile(name: String, size: Int, secondsAgo: Long): File =
        File(folders.media, name).apply {
            writeBytes(Random.nextBytes(size))
            setLastModified(System.currentTimeMillis() - secondsAgo * 1000)
        }

    protected fun launchApp(openHome: Boolean = true) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (openHome) click("Commencer")
    }

    protected fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text)

    protected fun click(text: String) {
        awaitText(text)
        node(text).also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /** Toggles by position: 0 client agreement, 1 photos, 2 videos, 3 contacts, 4 documents, 5 automatic. */
    protected fun toggle(index: Int) {
        rule.onAllNodes(isToggleable())[index].also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    protected fun awaitText(text: String, timeoutMillis: Long = 20_000) = awaitUntil(timeoutMillis, "\"$text\" on screen") {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun awaitUntil(timeoutMillis: Long = 20_000, what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; on screen: ${screenTexts()}" }
            Thread.sleep(20)
        }
    }

    protected fun screenTexts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Answers the picker (or scanner) the app just opened. */
    protected fun answerActivity(data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        rule.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            checkNotNull(request) { "No activity was started for a result" }
            shadowOf(activity).receiveResult(request.intent, resultCode, data)
        }
        rule.waitForIdle()
    }

    /** Grants what the app just asked for, as the user would in the permission dialog. */
    protected fun grantRequestedPermissions() {
        rule.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "No permission requested" }
            shadowOf(context).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        rule.waitForIdle()
    }

    /** Client agreement, photos selected, destination chosen, photo permission granted. */
    protected fun prepareManualBackupOfPhotos() {
        toggle(0)
        toggle(1)
        click("Gérer les autorisations Android")
        grantRequestedPermissions()
        chooseDestination()
    }

    protected fun chooseDestination() {
        click("Destinations")
        click("Stockage du téléphone")
        answerActivity(Intent().setData(StandIns.destinationTreeUri(folders.destination)))
        click("Accueil")
    }

    protected fun destinationFiles(folder: String): List<String> =
        File(folders.destination, folder).list().orEmpty().sorted()
}
