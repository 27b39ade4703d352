/*
 * Renders the fixed label string as the content of a button row.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The label of one group choice in the production report's "Раздел выпуска" dialog; the row scope
 * is never used.
 */
@Composable
internal fun RowScope.ButtonLabelContent(label: String) {
    Text(label)
}
