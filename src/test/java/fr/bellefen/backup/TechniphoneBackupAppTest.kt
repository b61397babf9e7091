package fr.bellefen.backup

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fr.bellefen.backup.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechniphoneBackupAppTest : AppTestSupport() {

    override fun prepareDevice() {
        mediaFile("IMG_0001.jpg", 40_000, secondsAgo = 300)
        mediaFile("IMG_0002.jpg", 50_000, secondsAgo = 200)
        File(folders.documents, "facture.pdf").writeText("facture")
        File(folders.documents, "contrat.pdf").writeText("contrat")
    }

    @Test
    fun welcomeThenHome() {
        launchApp(openHome = false)
        node("Commencer").assertIsDisplayed()
        node("En savoir plus").assertIsDisplayed()
        click("Commencer")
        awaitText("Accord client")
        awaitText("Sauvegarder maintenant")
    }

    @Test
    fun chosenDestinationShowsItsNameAndAccessStatus() {
        launchApp()
        chooseDestination()
        click("Destinations")
        awaitText("Sauvegarde")
        awaitText("Dossier de sauvegarde accessible.")
    }

    @Test
    fun chosenDocumentsShowTheirCountAndCanBeCleared() {
        launchApp()
        toggle(0)
        toggle(4)
        click("Choisir les documents")
        answerActivity(
            Intent().setData(StandIns.documentUri(File(folders.documents, "facture.pdf")))
                .apply {
                    clipData = android.content.ClipData.newRawUri("", StandIns.documentUri(File(folders.documents, "facture.pdf")))
                    clipData!!.addItem(android.content.ClipData.Item(StandIns.documentUri(File(folders.documents, "contrat.pdf"))))
                }
        )
        awaitText("2 sélectionné(s)")
        click("Vider la sélection de documents")
        awaitText("Aucun sélectionné")
    }

    @Test
    fun backupNowCopiesThePhotosAndShowsTheSuccessScreen() {
        launchApp()
        prepareManualBackupOfPhotos()
        click("Sauvegarder maintenant")
        awaitText("Vos données sont sauvegardées")
        awaitText("Copiés")
        node("2").assertIsDisplayed()
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), destinationFiles("Photos"))
    }

    @Test
    fun backupNowWithoutDestinationSaysSoAndStartsNothing() {
        launchApp()
        toggle(0)
        toggle(1)
        click("Sauvegarder maintenant")
        awaitText("Choisissez d'abord un dossier de sauvegarde.")
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(BackupWorker.MANUAL_BACKUP_UNIQUE_WORK_NAME).get()
        assertTrue(infos.isEmpty())
    }

    @Test
    fun automaticSwitchSchedulesThePeriodicWorkAndSwitchingOffCancelsIt() {
        launchApp()
        toggle(0)
        toggle(5)
        val workManager = WorkManager.getInstance(context)
        fun state() = workManager.getWorkInfosForUniqueWork(AUTO_BACKUP_UNIQUE_WORK_NAME).get().single().state
        awaitUntil(what = "periodic work enqueued") { state() == WorkInfo.State.ENQUEUED }
        toggle(5)
        awaitUntil(what = "periodic work cancelled") { state() == WorkInfo.State.CANCELLED }
    }

    @Test
    fun detectionTestWritesAReportThatTheLastAutomaticReportShows() {
        launchApp()
        click("Destinations")
        click("Aucune destination")
        click("Tester détection maintenant")
        awaitUntil(what = "detection report") {
            context.getSharedPreferences(BackupWorker.PREFS_NAME, 0).getString(BackupWorker.KEY_LAST_WORKER_REPORT, null) != null
        }
        click("Lire dernier rapport automatique")
        awaitText("Test de détection uniquement.")
    }

    @Test
    fun manageLicenceOpensTheLicenceScreen() {
        launchApp()
        click("Paramètres")
        click("Gérer ma licence")
        awaitText("Statut : Non activée")
    }
}
