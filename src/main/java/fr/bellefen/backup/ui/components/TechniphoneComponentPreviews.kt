package fr.bellefen.backup.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors
import fr.bellefen.backup.ui.theme.TechniphoneSpacing

/**
 * Renders the shared brand components together in one preview, so a theme or spacing change can be
 * checked on all of them at once.
 */
@Preview
@Composable
private fun BrandComponentsPreview() {
  // The argument false is kept the same in both previews, so they always show the same theme
  // variant and can be compared side by side.
  TechniphoneBriefTheme(false) {
    Surface(color = TechniphoneColors.background) {
      // The column scrolls because the stacked components are taller than the preview frame, and
      // without it the lower ones would be cut off.
      Column(
        Modifier.padding(TechniphoneSpacing.md)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
      ) {
        TechniphoneTopBar(
          title = "NordlineSave",
          subtitle = "Vos données, simplement protégées",
        )
        TechniphoneSectionTitle(
          title = "Tout est sous contrôle",
          subtitle = "Sauvegarde",
        )
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Center,
        ) {
          // 0.72f is a fraction of one, not a percentage, so the ring is drawn about three
          // quarters full.
          BackupProgressRing(progress = 0.72f)
        }
        BackupPrimaryButton(
          text = "Sauvegarder maintenant",
          onClick = { },
          icon = TechniphoneIcons.Backup,
        )
        BackupSecondaryButton(
          text = "Choisir une destination",
          onClick = { },
          icon = TechniphoneIcons.UsbOtg,
        )
        // selectedIndex is a zero-based position in items, so 0 highlights "Accueil". It has to
        // stay below the list size of three.
        TechniphoneBottomNavigation(
          items = listOf(
            TechniphoneNavigationItem(
              "Accueil",
              TechniphoneIcons.Backup,
            ),
            TechniphoneNavigationItem(
              "Historique",
              TechniphoneIcons.Documents,
            ),
            TechniphoneNavigationItem(
              "Réglages",
              TechniphoneIcons.Security,
            ),
          ),
          selectedIndex = 0,
          onItemSelected = { },
        )
      }
    }
  }
}

/**
 * Shows every backup card in one column, including the disabled, error and result states, so each
 * variant is visible without running the app.
 */
@Preview
@Composable
private fun BackupCardsPreview() {
  TechniphoneBriefTheme(false) {
    Surface(color = TechniphoneColors.background) {
      Column(
        Modifier.padding(TechniphoneSpacing.md)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
      ) {
        BackupStatusCard(
          status = TechniphoneStatusKind.IN_PROGRESS,
          title = "Copie sécurisée vers votre clé USB",
          progress = 0.64f,
          detail = "18 fichiers traités",
        )
        BackupDataCard(
          title = "Photos",
          subtitle = "13 éléments disponibles",
          icon = TechniphoneIcons.Photos,
          accentColor = TechniphoneColors.cyan,
          enabled = true,
          onToggle = { },
          status = "À jour",
        )
        // status is left out here but set on the Photos card, which shows the card both with and
        // without its optional status.
        BackupDataCard(
          title = "Vidéos",
          subtitle = "Vidéos sauvegardées en flux",
          icon = TechniphoneIcons.Videos,
          accentColor = TechniphoneColors.video,
          enabled = true,
          onToggle = { },
        )
        BackupDataCard(
          title = "Documents",
          subtitle = "Sélection manuelle sécurisée",
          icon = TechniphoneIcons.Documents,
          accentColor = TechniphoneColors.document,
          enabled = false,
          onToggle = { },
        )
        BackupDestinationCard(
          name = "Clé USB Nordline",
          connectionState = "Accessible",
          available = true,
          onClick = { },
        )
        BackupAutomaticCard(
          enabled = true,
          onToggle = { },
        )
        // With errorCount set to 0, this previews the result card for a run that finished without
        // errors.
        BackupResultCard(
          copiedItems = 13,
          skippedItems = 4,
          errorCount = 0,
          copiedSize = "128 Mo",
        )
        BackupErrorCard(
          title = "Destination inaccessible",
          message = "Reconnectez la clé USB puis vérifiez la destination.",
          actionLabel = "Vérifier",
          onAction = { },
        )
        BackupInfoBanner(
          message = "Aucun fichier n’est supprimé du téléphone.",
          title = "Protection active",
        )
      }
    }
  }
}
