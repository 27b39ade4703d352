/*
 * Bundles one tab's lookup key, visible label and vector icon together.
 */
package kz.torrovel.crm.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class FenixTab(val key: String, val label: String, val icon: ImageVector)
