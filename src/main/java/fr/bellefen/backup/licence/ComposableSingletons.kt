/*
 * Holds the licence screen's fixed Compose content: a title and the button labels, each a lambda
 * that shows one French text. As properties of an object, each lambda is created once, so every
 * screen that uses one gets the same instance.
 */
package fr.bellefen.backup.licence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    val codeLicenceTitle: @Composable () -> Unit = {
        Text("Code licence")
    }
    /**
     * Unlike the title, the button labels take a RowScope receiver, which matches the content slot
     * of Material3 buttons.
     */
    val scanQrCodeButtonText: @Composable RowScope.() -> Unit = {
        Text("Scanner le QR code")
    }
    val activateLicenceButtonText: @Composable RowScope.() -> Unit = {
        Text("Activer une licence")
    }
    val verifyLicenceButtonText: @Composable RowScope.() -> Unit = {
        Text("Vérifier la licence")
    }
    val checkUpdatesButtonText: @Composable RowScope.() -> Unit = {
        Text("Vérifier les mises à jour")
    }
    val downloadAndVerifyButtonText: @Composable RowScope.() -> Unit = {
        Text("Télécharger et vérifier")
    }
    val transferToNewPhoneButtonText: @Composable RowScope.() -> Unit = {
        Text("Transférer vers un nouveau téléphone")
    }
    val transferLicenceHereButtonText: @Composable RowScope.() -> Unit = {
        Text("Transférer ma licence vers ce téléphone")
    }
}
