/*
 * Draws a bottom navigation bar with one item per entry in items, highlighting the item whose
 * position equals selectedIndex. The bar holds no selection state of its own: a tap only reports
 * the tapped index through onItemSelected, so the caller must update selectedIndex for the
 * highlight to move.
 */
package fr.bellefen.backup.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.bellefen.backup.ui.theme.TechniphoneColors

@Composable
fun TechniphoneBottomNavigation(
    items: List<TechniphoneNavigationItem>,
    selectedIndex: Int,
    onItemSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationBar(
        modifier = modifier,
        containerColor = TechniphoneColors.surface,
        tonalElevation = 8.dp,
    ) {
        // An index outside the list, such as -1, leaves every item unselected; with two items and
        // selectedIndex 1, only the second is highlighted.
        items.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = index == selectedIndex,
                onClick = { onItemSelected(index) },
                icon = { Icon(item.icon, item.label, Modifier.size(23.dp)) },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = TechniphoneColors.primaryBlue,
                    selectedTextColor = TechniphoneColors.deepBlue,
                    indicatorColor = TechniphoneColors.backgroundAccent,
                    unselectedIconColor = TechniphoneColors.textMuted,
                    unselectedTextColor = TechniphoneColors.textMuted,
                ),
            )
        }
    }
}
