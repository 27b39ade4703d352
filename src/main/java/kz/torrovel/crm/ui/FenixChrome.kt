/*
 * Builds the app's top header and bottom tab bar with Jetpack Compose. The header shows a logo,
 * the company name, and notification and profile buttons, then a tappable row with the address and
 * connection status that calls onBranch. The bottom bar draws one equal-width button per tab and
 * highlights the tab whose key equals `selected`. Tapping a tab only reports its key through
 * onSelect, so the caller holds the selection and must pass the new key back for the highlight to
 * move.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torrovel.crm.data.ConnectionStatus

/**
 * Default tab list for FenixBottomBar, where each key is both the value sent to onSelect and the
 * value compared with selected. If two tabs shared a key, both would be highlighted at once.
 */
val fenixTabs = listOf(
    FenixTab("HOME", "Главная", Icons.Default.Home),
    FenixTab("CLIENTS", "Клиенты", Icons.Default.People),
    FenixTab("ANALYTICS", "Аналитика", Icons.Default.BarChart),
    FenixTab("VEHICLES", "Авто", Icons.Default.DirectionsCar),
    FenixTab("REGULATIONS", "Регламент", Icons.Default.Schedule),
    FenixTab("MENU", "Меню", Icons.Default.Menu)
)

@Composable
fun FenixHeader(
    company: String,
    address: String,
    logoPath: String?,
    connectionStatus: ConnectionStatus,
    onBranch: () -> Unit,
    onProfile: () -> Unit,
    onNotifications: () -> Unit,
    workspaceLabel: String = "Автомойка"
) {
    // statusBarsPadding keeps the header content below the system status bar.
    Surface(color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(6.dp), color = Color.White) {
                    FenixHeaderLogo(logoPath)
                }
                // weight(1f) gives the name whatever width is left between the logo and the two
                // 44dp buttons. A long name is cut with an ellipsis on one line instead of pushing
                // the buttons off screen.
                Text(
                    company,
                    fontWeight = FontWeight.Bold,
                    fontSize = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp)
                )
                IconButton(onClick = onNotifications, modifier = Modifier.size(44.dp)) {
                    notificationsIcon()
                }
                IconButton(onClick = onProfile, modifier = Modifier.size(44.dp)) {
                    profileIcon()
                }
            }
            // The whole second row is the touch target for onBranch. The 44dp minimum height keeps
            // it easy to tap even when its text is short.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(onClick = onBranch)
            ) {
                Column(Modifier.weight(1f)) {
                    // An empty or whitespace-only address falls back to workspaceLabel, which
                    // defaults to "Автомойка".
                    Text(
                        address.ifBlank { workspaceLabel },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        when (connectionStatus) {
                            ConnectionStatus.ONLINE -> "Онлайн"
                            ConnectionStatus.OFFLINE -> "Офлайн · сохранённые данные"
                            else -> "Проверяем связь"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                Icon(
                    Icons.Default.ExpandMore,
                    contentDescription = "Выбрать точку",
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

@Composable
fun FenixBottomBar(
    selected: String,
    modifier: Modifier = Modifier,
    tabs: List<FenixTab> = fenixTabs,
    onSelect: (String) -> Unit
) {
    // The 1dp outlineVariant border separates the bar from the content above it.
    Surface(
        color = MaterialTheme.colorScheme.surface,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant
        ),
        modifier = modifier
    ) {
        // navigationBarsPadding lifts the tabs above the system navigation bar. Alignment.Top
        // keeps the tab tops level if their contents differ in height.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .heightIn(min = 70.dp)
                .padding(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each tab gets weight(1f), so with the six default tabs each one takes a sixth of the
            // width.
            tabs.forEach { tab ->
                val on = selected == tab.key
                // Only the tab whose key matches selected gets the secondaryContainer fill and
                // onSecondaryContainer content color, while the others stay transparent. A click
                // does not change this by itself and only takes effect when the caller recomposes
                // with the new key.
                Surface(
                    onClick = { onSelect(tab.key) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (on) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
                    contentColor = if (on) {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    FenixTabContent(tab)
                }
            }
        }
    }
}
