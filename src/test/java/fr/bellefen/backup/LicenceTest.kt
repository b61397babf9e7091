package fr.bellefen.backup

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import fr.bellefen.backup.licence.DeviceIdentityProvider
import fr.bellefen.backup.licence.HttpLicenceApi
import fr.bellefen.backup.licence.LicenceRepository
import fr.bellefen.backup.licence.LicenceStatus
import fr.bellefen.backup.licence.LicenceViewModel
import fr.bellefen.backup.licence.PreferencesSecureValueStore
import fr.bellefen.backup.stubs.RefusingLicenceServer
import fr.bellefen.backup.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence screen against the licence-server stand-in, which refuses every call. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest : AppTestSupport() {
    private lateinit var server: RefusingLicenceServer

    @Before
    fun startServer() {
        server = RefusingLicenceServer()
        StandIns.pointLicenceSettingAt(context, server.baseUrl)
    }

    @After
    fun stopServer() = server.close()

    private fun openLicenceScreen() {
        launchApp()
        click("Paramètres")
        click("Gérer ma licence")
    }

    private fun viewModel(): LicenceViewModel {
        val store = PreferencesSecureValueStore(context)
        return LicenceViewModel(LicenceRepository(HttpLicenceApi(server.baseUrl, true), DeviceIdentityProvider(store), store), "1.0", 1)
    }

    @Test
    fun malformedCodeIsRefusedBeforeAnyNetworkCall() {
        openLicenceScreen()
        rule.onNode(hasSetTextAction()).performTextInput("ABCD-1234")
        node("Activer").assertIsNotEnabled()

        val model = viewModel()
        runBlocking { model.activateLicence("ABCD-1234") }

        assertEquals("Code licence invalide", model.state.message)
        assertEquals(0, server.callCount)
    }

    @Test
    fun activationIsRefusedByTheServerAndTheScreenSaysSo() {
        openLicenceScreen()
        rule.onNode(hasSetTextAction()).performTextInput(CODE)
        click("Activer")
        awaitText("Statut : Licence indisponible")
        awaitText("Cette licence n’est plus valide.")
        assertEquals(1, server.callCount)
    }

    @Test
    fun validationUpdateCheckAndTransferStartEndRefused() {
        val model = viewModel()
        for (call in listOf<suspend () -> Unit>({ model.validateLicence(CODE) }, { model.checkUpdates(CODE) }, { model.prepareTransfer(CODE) })) {
            runBlocking { call() }
            assertEquals(LicenceStatus.LICENCE_UNAVAILABLE, model.state.status)
        }
        assertEquals(3, server.callCount)
    }

    @Test
    fun scannedQrCodesFillTheCodeAndEnableTheTransfer() {
        openLicenceScreen()
        click("Scanner le QR de licence")
        answerActivity(Intent().putExtra("SCAN_RESULT", "TECHNIPHONEBACKUP:$CODE"))
        awaitText("Code QR reconnu.")
        awaitText(CODE)
        node("Activer ce téléphone avec le transfert").assertIsNotEnabled()

        click("Scanner le QR de licence")
        answerActivity(Intent().putExtra("SCAN_RESULT", "TECHNIPHONEBACKUP_TRANSFER:" + "a".repeat(40)))
        awaitText("QR de transfert reconnu.")
        node("Activer ce téléphone avec le transfert").assertIsEnabled()
        click("Activer ce téléphone avec le transfert")
        awaitText("Autorisation de transfert invalide ou expirée.")
    }

    private companion object {
        const val CODE = "TPB1-ABCD-EFGH-JKLM-NPQR-STUV"
    }
}
