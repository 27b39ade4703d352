package kz.torrovel.crm.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The value is already-formatted text; a null color means no explicit color.
 */
internal data class ErpHomeMetric(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val section: ErpSection,
    val color: Color? = null,
)
