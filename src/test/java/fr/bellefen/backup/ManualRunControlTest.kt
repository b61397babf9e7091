package fr.bellefen.backup

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stop, resume and cancel of a manual run, through the progress screen. The third photo is a
 * named pipe: its copy waits until the test lets its bytes through, so the stop lands mid-run.
 */
@RunWith(RobolectricTestRunner::class)
class ManualRunControlTest : AppTestSupport() {
    private lateinit var slowPhoto: File

    override fun prepareDevice() {
        mediaFile("IMG_001.jpg", 20_000, secondsAgo = 30)
        mediaFile("IMG_002.jpg", 20_000, secondsAgo = 20)
        slowPhoto = File(folders.media, "IMG_003.jpg")
        check(ProcessBuilder("mkfifo", slowPhoto.path).start().waitFor() == 0)
        mediaFile("IMG_004.jpg", 20_000, secondsAgo = -10) // listed after the pipe, just made
    }

    /** The pipe's writer opens and closes it: the reader then sees an empty photo. */
    private fun letTheSlowPhotoThrough() {
        thread(isDaemon = true) { FileOutputStream(slowPhoto).close() }
    }

    private fun startThenAwaitTwoPhotos() {
        launchApp()
        prepareManualBackupOfPhotos()
        click("Sauvegarder maintenant")
        // Once the second photo's progress is out, the next step is the pipe's copy.
        awaitUntil(what = "two photos copied") {
            context.getSharedPreferences(BackupWorker.PREFS_NAME, 0).getInt(BackupWorker.KEY_PROGRESS_PROCESSED_FILES, 0) == 2
        }
    }

    private fun startThenStopWhileAPhotoIsRead() {
        startThenAwaitTwoPhotos()
        click("Arrêter la sauvegarde")
        letTheSlowPhotoThrough()
        awaitText("Reprendre la sauvegarde")
    }

    @Test
    fun stopThenResumeFinishesTheRun() {
        startThenStopWhileAPhotoIsRead()
        assertEquals(listOf("IMG_001.jpg", "IMG_002.jpg"), destinationFiles("Photos"))
        click("Reprendre la sauvegarde")
        letTheSlowPhotoThrough()
        awaitText("Vos données sont sauvegardées")
        assertEquals(listOf("IMG_001.jpg", "IMG_002.jpg", "IMG_003.jpg", "IMG_004.jpg"), destinationFiles("Photos"))
    }

    @Test
    fun aStopOutlivesTheProgressOfThePhotoBeingCopied() {
        startThenAwaitTwoPhotos()
        val opened = CountDownLatch(1)
        val release = CountDownLatch(1)
        thread(isDaemon = true) { FileOutputStream(slowPhoto).use { opened.countDown(); release.await() } }
        awaitUntil(what = "the third photo opened") { opened.count == 0L }
        Thread.sleep(300) // the copy now waits in its read
        click("Arrêter la sauvegarde")
        release.countDown()
        awaitText("Reprendre la sauvegarde")
        assertEquals(listOf("IMG_001.jpg", "IMG_002.jpg", "IMG_003.jpg"), destinationFiles("Photos"))
    }

    @Test
    fun stopThenCancelForGoodDeletesThatRunsFiles() {
        startThenStopWhileAPhotoIsRead()
        click("Annuler définitivement la sauvegarde")
        click("Annuler définitivement")
        awaitText("Sauvegarde annulée.")
        assertEquals(emptyList<String>(), destinationFiles("Photos"))
    }
}
