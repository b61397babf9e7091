/*
 * Holds Compose lambdas as fields of a single object, each showing fixed French text: button
 * labels, the title and body of a confirmation for permanently cancelling a backup, and the app's
 * root content. Because they are vals of an object, each lambda is built once when the object is
 * initialised, and that same instance is handed out on every use. Button labels take a RowScope
 * receiver, so they fit slots whose content runs inside a row. The title, body and root content
 * take no receiver.
 */
package fr.bellefen.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletons {
  /**
   * These first two button labels keep Text's default font size. The later labels force 15.sp.
   */
  internal val cancelPermanentlyButtonText: @Composable() RowScope.() -> Unit = @Composable {
        Text("Annuler définitivement")
    }

  internal val keepBackupButtonText: @Composable() RowScope.() -> Unit = @Composable {
        Text("Conserver la sauvegarde")
    }

  /**
   * Plain lambda with no receiver, unlike the button labels, so it can only go where a
   * receiver-less composable is expected.
   */
  internal val cancelBackupDialogTitle: @Composable () -> Unit = @Composable {
        Text("Annuler définitivement cette sauvegarde ?")
    }

  /**
   * The "\n\n" leaves a blank line before the final warning, setting the irreversibility notice
   * apart from the explanation of what is deleted and what is kept.
   */
  internal val cancelBackupDialogText: @Composable () -> Unit = @Composable {
        Text(
            text = "Les fichiers déjà copiés pendant cette sauvegarde seront supprimés de la destination. Les anciennes sauvegardes et les fichiers personnels seront conservés.\n\nCette action est irréversible."
        )
    }

  /**
   * Each label from here on sets 15.sp on its own, so changing one label's size leaves the others
   * as they are.
   */
  internal val chooseDocumentsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Choisir des documents"
        , fontSize = 15.sp
        )
    }

  internal val clearSelectionButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Vider la sélection"
        , fontSize = 15.sp
        )
    }

  internal val requestPermissionsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Demander les autorisations"
        , fontSize = 15.sp
        )
    }

  internal val chooseLocalDocumentsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Choisir documents locaux"
        , fontSize = 15.sp
        )
    }

  internal val clearDocumentSelectionButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Vider sélection documents"
        , fontSize = 15.sp
        )
    }

  internal val chooseBackupFolderButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Choisir dossier de sauvegarde"
        , fontSize = 15.sp
        )
    }

  internal val clearDestinationButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Effacer destination"
        , fontSize = 15.sp
        )
    }

  internal val disableAutomaticBackupButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Désactiver sauvegarde automatique"
        , fontSize = 15.sp
        )
    }

  internal val testDetectionNowButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Tester détection maintenant"
        , fontSize = 15.sp
        )
    }

  internal val readLastAutomaticReportButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Lire dernier rapport automatique"
        , fontSize = 15.sp
        )
    }

  internal val resetTemporaryDisplayButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Réinitialiser l'affichage temporaire"
        , fontSize = 15.sp
        )
    }

  /**
   * Calls TechniphoneBackupApp with no arguments, so nothing is passed in from this object.
   */
  internal val appContent: @Composable () -> Unit = @Composable {
        TechniphoneBackupApp()
    }
}
