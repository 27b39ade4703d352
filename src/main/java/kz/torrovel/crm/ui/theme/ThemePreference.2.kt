package kz.torrovel.crm.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Without a provider this yields SYSTEM with a no-op change, so clicks do nothing. Being static, a
 * newly provided value recomposes everything under the provider.
 */
val LocalThemeSelection: ProvidableCompositionLocal<ThemeSelection> =
    staticCompositionLocalOf { ThemeSelection() }

@Composable
fun ThemeSelector() {
    val section = LocalThemeSelection.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Оформление", style = MaterialTheme.typography.titleSmall)
        ThemePreference.entries.forEach { preference ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Nothing is stored here; the chip shows as selected only once the provider
                // supplies a new selected value.
                FilterChip(
                    selected = section.selected == preference,
                    onClick = { section.change(preference) },
                    label = { Text(preference.label) },
                )
            }
        }
    }
}
