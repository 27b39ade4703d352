/*
 * Adds an in-app update check to a Compose UI. WithAppUpdates builds one AppUpdateManager from the
 * installed package's version data and shares it through a composition local. It also runs
 * automatic checks while the screen is resumed and draws AppUpdateDialog from the manager's state
 * flow over the wrapped content. AppUpdateCheckButton reads the same manager from that local to
 * start a manual check, so it shows only below WithAppUpdates. The dialog shows either an offered
 * release, whose web page opens in a browser, or a status message, and updateCopy picks each text
 * by the current app language.
 */
package kz.torrovel.crm.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.AppUpdateClient
import kz.torrovel.crm.data.AppUpdateFeedback
import kz.torrovel.crm.data.AppUpdateManager
import kz.torrovel.crm.data.AppUpdateState
import kz.torrovel.crm.data.InstalledAppRelease
import kz.torrovel.crm.data.OfficialAppRelease

/**
 * Defaults to null so AppUpdateCheckButton can emit nothing when no WithAppUpdates is above it.
 */
private val LocalAppUpdates = staticCompositionLocalOf<AppUpdateManager?> { null }

/**
 * The suppression covers versionCode, the older int field, which is read only below API 28 (P).
 */
@Suppress("DEPRECATION")
private fun installedRelease(context: Context): InstalledAppRelease {
    // Flags 0 asks for no extra package data, since only the version fields are read.
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // A null versionName becomes an empty string, so the name shown in the UI is never null.
    return InstalledAppRelease(
        packageName = context.packageName,
        code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong(),
        name = packageInfo.versionName.orEmpty(),
        sdk = Build.VERSION.SDK_INT,
    )
}

@Composable
fun WithAppUpdates(
    automaticEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so the manager and its release lookup are built once and kept across
    // recompositions, even if context changes.
    val manager = remember {
        val release = installedRelease(context)
        AppUpdateManager(release, UpdatePreferences(context), AppUpdateClient(release)::latest)
    }
    val owner = LocalLifecycleOwner.current
    // Automatic checks run only in the official, non-debuggable build.
    val automatic = automaticEnabled && context.packageName == "kz.torrovel.crm" &&
        context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE == 0
    // The effect restarts when owner or automatic changes, and it does nothing while automatic is
    // false.
    LaunchedEffect(owner, automatic) {
        if (automatic) {
            // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and
            // cancels it when the state drops below that. Each return to the foreground therefore
            // waits 3 seconds and then checks, and leaving the screen within those 3 seconds
            // cancels that check.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                delay(3_000L)
                manager.check()
            }
        }
    }
    // Each new state emission recomposes this scope and redraws the dialog.
    val state by manager.state.collectAsState()
    CompositionLocalProvider(LocalAppUpdates provides manager) {
        content()
        // The dialog is composed after the content inside the provider, and it shows nothing when
        // the state has neither a release nor feedback.
        AppUpdateDialog(
            state = state,
            installed = manager.installed,
            onDismiss = manager::dismiss,
            onDownload = { release ->
                try {
                    // The dialog is dismissed only after the browser activity starts. If no app
                    // can handle the URL, the catch below reports that instead.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.pageUrl)))
                    manager.dismiss()
                } catch (_: ActivityNotFoundException) {
                    // Only ActivityNotFoundException is caught; any other failure from
                    // startActivity propagates.
                    manager.browserUnavailable()
                }
            },
        )
    }
}

@Composable
fun AppUpdateCheckButton() {
    // Emits nothing outside WithAppUpdates.
    val manager = LocalAppUpdates.current ?: return
    val scope = rememberCoroutineScope()
    val state by manager.state.collectAsState()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Example App ${manager.installed.name} · ${manager.installed.code}", style = MaterialTheme.typography.bodySmall)
        // The check runs in a scope tied to this composable, so it is cancelled if the button
        // leaves composition. Disabling the button while checking stops repeated taps from
        // starting overlapping checks.
        OutlinedButton(
            onClick = { scope.launch { manager.check(manual = true) } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.checking,
        ) { Text(updateCopy("Проверить обновления", "Check for updates", "Жаңартуларды тексеру")) }
    }
}

@Composable
fun AppUpdateDialog(
    state: AppUpdateState,
    installed: InstalledAppRelease,
    onDismiss: () -> Unit,
    onDownload: (OfficialAppRelease) -> Unit,
) {
    // Copying the release to a local val lets the lambdas below use it as non-null.
    val release = state.release
    // A release takes priority: if both release and feedback are set, only the release dialog
    // appears.
    if (release != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { onDownload(release) }) { Text(updateCopy("Открыть сайт", "Open website", "Сайтты ашу")) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(updateCopy("Позже", "Later", "Кейін")) } },
            title = { Text(updateCopy("Доступно обновление", "Update available", "Жаңарту қолжетімді")) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The version text sits in a column capped at 360 dp with vertical scroll, so
                    // long notes scroll instead of stretching the dialog.
                    Text("${installed.name} → ${release.name}")
                    // Any channel other than "beta", including an empty one, is labelled as
                    // stable.
                    Text(
                        updateCopy(
                            ru = if (release.channel == "beta") "Тестовая версия" else "Стабильная версия",
                            en = if (release.channel == "beta") "Test version" else "Stable version",
                            kk = if (release.channel == "beta") "Сынақ нұсқасы" else "Тұрақты нұсқа",
                        ),
                    )
                    // Integer division truncates. For example, 15,728,639 bytes shows as 14, and
                    // anything under 1,048,576 bytes shows as 0.
                    Text("${release.size / (1024 * 1024)} МиБ · updates.example")
                    // Blank notes are skipped so no empty gap appears.
                    if (release.notes.isNotBlank()) Text(release.notes)
                    Text(
                        updateCopy(
                            ru = "Откроется официальный сайт. Скачайте APK и подтвердите обновление в Android. Удалять приложение не нужно.",
                            en = "The official website will open. Download the APK and confirm the Android update. Keep the existing app installed.",
                            kk = "Ресми сайт ашылады. APK жүктеп, Android жүйесінде жаңартуды растаңыз. Қолданбаны жою қажет емес.",
                        ),
                    )
                }
            },
        )
    } else if (state.feedback != null) {
        // The when covers every AppUpdateFeedback value, so a new value must get a message here.
        val text = when (state.feedback) {
            AppUpdateFeedback.CHECKING -> updateCopy("Проверяем новые версии…", "Checking for updates…", "Жаңартулар тексерілуде…")
            AppUpdateFeedback.CURRENT -> updateCopy("У вас последняя доступная версия.", "You have the latest available version.", "Сізде соңғы қолжетімді нұсқа орнатылған.")
            AppUpdateFeedback.UNAVAILABLE -> updateCopy("Не удалось проверить обновления. Проверьте интернет и повторите позже.", "Could not check for updates. Check your connection and try again later.", "Жаңартуларды тексеру мүмкін болмады. Интернетті тексеріп, кейін қайталаңыз.")
            AppUpdateFeedback.BROWSER_UNAVAILABLE -> updateCopy("Не удалось открыть браузер. Откройте updates.example/android.php на телефоне.", "Could not open a browser. Open updates.example/android.php on your phone.", "Браузер ашылмады. Телефонда updates.example/android.php сайтын ашыңыз.")
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(updateCopy("Закрыть", "Close", "Жабу")) } },
            title = { Text(updateCopy("Обновления", "Updates", "Жаңартулар")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The progress bar follows state.checking, not the feedback value.
                    if (state.checking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(text)
                }
            },
        )
    }
}

@Composable
private fun updateCopy(ru: String, en: String, kk: String): String = when (LocalAppLanguage.current) {
    AppLanguage.RU -> ru
    AppLanguage.EN -> en
    AppLanguage.KK -> kk
}
