/*
 * Maps each status kind to a fixed French label and three colours from TechniphoneColors. The when
 * covers the whole enum with no else branch, so a new kind will not compile until it gets a branch
 * here. Each call builds a new style object.
 */
package fr.bellefen.backup.ui.components

import fr.bellefen.backup.ui.theme.TechniphoneColors

fun techniphoneStatusStyle(kind: TechniphoneStatusKind): TechniphoneStatusStyle = when (kind) {
    TechniphoneStatusKind.UP_TO_DATE -> TechniphoneStatusStyle(
        label = "Sauvegarde à jour",
        containerColor = TechniphoneColors.successSoft,
        accentColor = TechniphoneColors.success,
        contentColor = TechniphoneColors.textPrimary
    )

    // In progress is the only state whose content colour is not textPrimary, and it uses the
    // accent background instead of a soft status colour.
    TechniphoneStatusKind.IN_PROGRESS -> TechniphoneStatusStyle(
        label = "Sauvegarde en cours",
        containerColor = TechniphoneColors.backgroundAccent,
        accentColor = TechniphoneColors.cyan,
        contentColor = TechniphoneColors.deepBlue
    )

    TechniphoneStatusKind.INCOMPLETE -> TechniphoneStatusStyle(
        label = "Sauvegarde incomplète",
        containerColor = TechniphoneColors.warningSoft,
        accentColor = TechniphoneColors.warning,
        contentColor = TechniphoneColors.textPrimary
    )

    TechniphoneStatusKind.ERROR -> TechniphoneStatusStyle(
        label = "Erreur",
        containerColor = TechniphoneColors.errorSoft,
        accentColor = TechniphoneColors.error,
        contentColor = TechniphoneColors.textPrimary
    )

    // An unreachable destination uses the document colour pair, not the warning or error pair.
    TechniphoneStatusKind.DESTINATION_UNAVAILABLE -> TechniphoneStatusStyle(
        label = "Destination inaccessible",
        containerColor = TechniphoneColors.documentSoft,
        accentColor = TechniphoneColors.document,
        contentColor = TechniphoneColors.textPrimary
    )
}
