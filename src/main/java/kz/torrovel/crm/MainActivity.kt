/*
 * Hosts the app's Compose UI and turns tire-booking notification taps into shared state. Intents
 * carrying "open_tire_online" write the owner and an open flag into TireBookingNotifications, both
 * when the activity is created and when a new intent reaches the running activity. On Android 13
 * and later it asks for notification permission with request code 2301. When that permission is
 * granted, it restores the saved session and binds CrmPush. The composed content keeps the theme
 * preference in state, saves each change and shares it through LocalThemeSelection, and the window
 * bar colours follow the resolved dark flag.
 */
package kz.torrovel.crm

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.sync.CrmPush
import kz.torrovel.crm.sync.TireBookingNotifications
import kz.torrovel.crm.ui.NaRaThemeContent
import kz.torrovel.crm.ui.theme.NaRaTheme
import kz.torrovel.crm.ui.theme.ThemePreference
import kz.torrovel.crm.ui.theme.ThemeSelection
import kz.torrovel.crm.ui.theme.LocalThemeSelection

class MainActivity : ComponentActivity() {

    /**
     * Handles a notification tap that arrives while the activity already exists, mirroring the
     * check in onCreate; a missing owner extra becomes an empty string.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("open_tire_online", false)) {
            TireBookingNotifications.requestedOwner.value =
                intent.getStringExtra("tire_owner") ?: ""
            TireBookingNotifications.openOnline.value = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, and 2301 must match the code used in onCreate; a
        // denial leaves push unbound until a later grant.
        if (requestCode == 2301 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // The session restore and bind run in lifecycleScope, so they are cancelled if the
            // activity is destroyed first.
            lifecycleScope.launch {
                CrmPush.bind(this@MainActivity, SessionStore(this@MainActivity).restoreSession())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("open_tire_online", false)) {
            TireBookingNotifications.requestedOwner.value =
                intent.getStringExtra("tire_owner") ?: ""
            TireBookingNotifications.openOnline.value = true
        }
        // Android 13+ needs the runtime permission to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2301
            )
        }
        setContent {
            val systemDark = isSystemInDarkTheme()
            // Persisted theme preference; first composition reads it back.
            var pref by remember { mutableStateOf(ThemePreference.load(this)) }
            val useDark = pref.isDark(systemDark)
            // The status bar follows the app theme; the navigation bar stays dark.
            SideEffect {
                val dark = useDark
                window.navigationBarColor = Color.rgb(8, 17, 31)
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightNavigationBars = false
                // In dark mode the status bar takes the same navy as the navigation bar with light
                // icons; in light mode it is white with dark icons.
                window.statusBarColor = if (dark) Color.rgb(8, 17, 31) else Color.WHITE
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = !dark
            }
            // The callback updates the state first, so recomposition applies the new theme at
            // once. It then persists the choice, so the load at the next start returns it.
            val selection = ThemeSelection(pref) { newPref ->
                pref = newPref
                ThemePreference.save(this, newPref)
            }
            // Descendants can read and change the theme through this local without pref being
            // passed down to them.
            CompositionLocalProvider(LocalThemeSelection provides selection) {
                NaRaTheme(darkTheme = useDark) {
                    NaRaThemeContent(useDark = useDark, activity = this, pref = pref)
                }
            }
        }
    }
}
