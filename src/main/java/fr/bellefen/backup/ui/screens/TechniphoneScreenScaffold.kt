/*
 * Wraps the main screens in a Material3 Scaffold with a top bar, an optional bottom navigation bar
 * and a scrolling content column over a gradient. TechniphoneScreenScaffold passes the caller's
 * content to ScreenContent together with the Scaffold's inner padding, so the content sits between
 * the top and bottom bars. Navigation state is not kept here: the caller supplies the selected
 * index and gets taps through onNavigationSelected, so it must update that index itself for the
 * highlighted item to change. Colours and spacing come from DefaultTechniphoneScreenStyle.
 */
package fr.bellefen.backup.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import fr.bellefen.backup.ui.components.TechniphoneBottomNavigation
import fr.bellefen.backup.ui.components.TechniphoneNavigationItem
import fr.bellefen.backup.ui.components.TechniphoneTopBar
import fr.bellefen.backup.ui.icons.TechniphoneIcons
import fr.bellefen.backup.ui.theme.TechniphoneColors

/**
 * Every screen using the scaffold gets this same fixed three-entry list, so
 * selectedNavigationIndex is read against these entries in this order: Accueil, Destinations,
 * Paramètres.
 */
val PreviewNavigationItems = listOf(
    TechniphoneNavigationItem(
        "Accueil",
        TechniphoneIcons.backup
    ),
    TechniphoneNavigationItem(
        "Destinations",
        TechniphoneIcons.usbOtg
    ),
    TechniphoneNavigationItem(
        "Paramètres",
        TechniphoneIcons.security
    )
)

/**
 * Structure d'écran partagée pour que les écrans principaux Technisave restent cohérents.
 *
 * Conserve les documents/listes plus longs défilables.
 */
@Composable
fun TechniphoneScreenScaffold(
    title: String,
    subtitle: String,
    selectedNavigationIndex: Int,
    onNavigationSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    showBottomNavigation: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxSize is chained after the caller's modifier, so the scaffold always fills its parent
    // whatever the caller passes.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TechniphoneTopBar(
                title = title,
                subtitle = subtitle
            )
        },
        bottomBar = {
            if (showBottomNavigation) {
                // When showBottomNavigation is false this slot emits nothing, so no bar is drawn
                // and the inner padding does not include one.
                TechniphoneBottomNavigation(
                    items = PreviewNavigationItems,
                    selectedIndex = selectedNavigationIndex,
                    onItemSelected = onNavigationSelected
                )
            }
        },
        containerColor = DefaultTechniphoneScreenStyle.backgroundColor
    ) { innerPadding ->
        ScreenContent(
            innerPadding = innerPadding,
            content = content
        )
    }
}

/**
 * Lays out the screen body as a scrolling column that stacks the content's children with the
 * style's section gap between them.
 */
@Composable
fun ScreenContent(
    innerPadding: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The modifier order matters. The gradient is drawn before padding(innerPadding), so it also
    // fills the area behind the bars. The inner padding comes before verticalScroll, so the scroll
    // viewport stays clear of the bars. The style padding comes after verticalScroll, so those
    // margins scroll with the content instead of shrinking the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        TechniphoneColors.surface,
                        TechniphoneColors.background,
                        TechniphoneColors.backgroundAccent.copy(alpha = 0.55f)
                    )
                )
            )
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = DefaultTechniphoneScreenStyle.horizontalPadding,
                vertical = DefaultTechniphoneScreenStyle.verticalPadding
            ),
        verticalArrangement = Arrangement.spacedBy(DefaultTechniphoneScreenStyle.sectionSpacing),
        content = content
    )
}
