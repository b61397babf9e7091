/*
 * Renders two design-tool previews of the app's brand components, filled with fixed French sample
 * text, fractions and counts. Each preview wraps its content in TechniphoneTheme and a
 * background-coloured Surface, then stacks the components in a padded, vertically scrollable
 * Column with even spacing. Every callback is an empty lambda, so clicks, toggles and navigation
 * never change what is drawn. The first preview covers the header, actions and navigation, and the
 * second covers the status, data, result and error cards.
 */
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
import fr.bellefen.backup.ui.theme.TechniphoneTheme

/**
 * Private, so only the preview tool renders it; it runs with no app state or view model.
 */
@Preview
@Composable
private fun BrandComponentsPreview() {
  // Both previews use the app theme, so they can be compared side by side.
  TechniphoneTheme {
    Surface(color = TechniphoneColors.background) {
      // Padding comes before verticalScroll, so the margin stays fixed around the viewport instead
      // of scrolling with the content.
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
          label = "Sauvegarde",
        )
        // The Column keeps its default start alignment, so this full-width Row with centred
        // arrangement is what puts the ring in the middle.
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Center,
        ) {
          BackupProgressRing(progress = 0.72f)
        }
        BackupPrimaryButton(
          text = "Sauvegarder maintenant",
          onClick = { },
          icon = TechniphoneIcons.backup,
        )
        BackupSecondaryButton(
          text = "Choisir une destination",
          onClick = { },
          icon = TechniphoneIcons.usbOtg,
        )
        // selectedIndex = 0 points at the first of the three items, "Accueil"; because
        // onItemSelected does nothing, the highlight never moves.
        TechniphoneBottomNavigation(
          items = listOf(
            TechniphoneNavigationItem(
              "Accueil",
              TechniphoneIcons.backup,
            ),
            TechniphoneNavigationItem(
              "Historique",
              TechniphoneIcons.documents,
            ),
            TechniphoneNavigationItem(
              "Réglages",
              TechniphoneIcons.security,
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
 * Uses the same theme, Surface and scrolling Column layout as the first preview, so spacing and
 * background match.
 */
@Preview
@Composable
private fun BackupCardsPreview() {
  TechniphoneTheme {
    Surface(color = TechniphoneColors.background) {
      Column(
        Modifier.padding(TechniphoneSpacing.md)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TechniphoneSpacing.md),
      ) {
        // The IN_PROGRESS kind is given both a progress fraction and a detail line, so its
        // progress and text are drawn together.
        BackupStatusCard(
          kind = TechniphoneStatusKind.IN_PROGRESS,
          description = "Copie sécurisée vers votre clé USB",
          progress = 0.64f,
          detail = "18 fichiers traités",
        )
        // selected is a fixed literal and onSelectedChange is empty, so tapping the card cannot
        // toggle it in the preview.
        BackupDataCard(
          title = "Photos",
          description = "13 éléments disponibles",
          icon = TechniphoneIcons.photos,
          accentColor = TechniphoneColors.cyan,
          selected = true,
          onSelectedChange = { },
          badgeText = "À jour",
        )
        // badgeText is left out here but set on the Photos card, which shows the card both with and
        // without its optional badge.
        BackupDataCard(
          title = "Vidéos",
          description = "Vidéos sauvegardées en flux",
          icon = TechniphoneIcons.videos,
          accentColor = TechniphoneColors.video,
          selected = true,
          onSelectedChange = { },
        )
        // selected = false sets this card beside the two selected ones, so both states appear in
        // one render.
        BackupDataCard(
          title = "Documents",
          description = "Sélection manuelle sécurisée",
          icon = TechniphoneIcons.documents,
          accentColor = TechniphoneColors.document,
          selected = false,
          onSelectedChange = { },
        )
        // Shows the reachable destination; the unreachable case is drawn by the error card further
        // down.
        BackupDestinationCard(
          destination = "Clé USB Nordline",
          statusText = "Accessible",
          accessible = true,
          onClick = { },
        )
        BackupAutomaticCard(
          enabled = true,
          onEnabledChange = { },
        )
        // With errors set to 0, this previews the result card for a run that finished without
        // errors.
        BackupResultCard(
          copied = 13,
          skipped = 4,
          errors = 0,
          volume = "128 Mo",
        )
        // actionText and onAction together give the card its button, which here does nothing when
        // pressed.
        BackupErrorCard(
          title = "Destination inaccessible",
          message = "Reconnectez la clé USB puis vérifiez la destination.",
          actionText = "Vérifier",
          onAction = { },
        )
        // Named arguments let title come after message without changing which parameter receives
        // which text.
        BackupInfoBanner(
          message = "Aucun fichier n’est supprimé du téléphone.",
          title = "Protection active",
        )
      }
    }
  }
}
