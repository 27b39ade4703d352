/*
 * Chooses between two fixed Material 3 color schemes and wraps content in MaterialTheme. By
 * default the choice follows the system dark-mode setting. A caller can pass darkTheme explicitly
 * to override it.
 */
package kz.torrovel.crm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep the lightColorScheme defaults. Several roles share one value: secondary,
 * onPrimaryContainer and onSecondaryContainer; primaryContainer and secondaryContainer; and
 * outline and outlineVariant. Changing one color without its partners breaks that pairing.
 */
private val Light =
    lightColorScheme(
        primary = Color(0xFF21334C),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFFFF0E4),
        onPrimaryContainer = Color(0xFFA54813),
        secondary = Color(0xFFA54813),
        secondaryContainer = Color(0xFFFFF0E4),
        onSecondaryContainer = Color(0xFFA54813),
        background = Color(0xFFF1F3F6),
        onBackground = Color(0xFF1C2839),
        surface = Color.White,
        onSurface = Color(0xFF1C2839),
        surfaceVariant = Color(0xFFE8EDF3),
        onSurfaceVariant = Color(0xFF5D6C7F),
        outline = Color(0xFFDBE2EB),
        outlineVariant = Color(0xFFDBE2EB),
    )

/**
 * This mirrors Light role for role, with the same shared values among secondary and the container
 * roles and between outline and outlineVariant. Switching schemes therefore changes shades but
 * keeps the same roles matched. Unlisted roles use the darkColorScheme defaults.
 */
private val Dark =
    darkColorScheme(
        primary = Color(0xFFE7EDF7),
        onPrimary = Color(0xFF1B2B42),
        primaryContainer = Color(0xFF402F25),
        onPrimaryContainer = Color(0xFFFFB17B),
        secondary = Color(0xFFFFB17B),
        secondaryContainer = Color(0xFF402F25),
        onSecondaryContainer = Color(0xFFFFB17B),
        background = Color(0xFF131920),
        onBackground = Color(0xFFF0F4FA),
        surface = Color(0xFF202934),
        onSurface = Color(0xFFF0F4FA),
        surfaceVariant = Color(0xFF2B3542),
        onSurfaceVariant = Color(0xFFADBBCE),
        outline = Color(0xFF374354),
        outlineVariant = Color(0xFF374354),
    )

@Composable
fun NaRaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colorScheme is passed, so typography and shapes stay at the MaterialTheme defaults. The
    // Boolean returned by ThemePreference.isDark fits darkTheme directly.
    MaterialTheme(colorScheme = if (darkTheme) Dark else Light, content = content)
}
