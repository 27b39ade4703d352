/*
 * Chooses the top-level screen from shared mutable state: a spinner while loading, the login
 * screen when demo mode is off and there is no session, and otherwise the workspace. Callbacks
 * from both screens write back into those same states. Session saves and sign-out run as
 * coroutines in the supplied scope, so the screen switches on the recomposition after they update
 * the state.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.SessionStore

internal class NaRaCrmAppContent(
    private val loading: MutableState<Boolean>,
    private val demo: MutableState<Boolean>,
    private val api: MobileApi,
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val session: MutableState<LoginResponse?>,
    private val language: MutableState<AppLanguage>,
) {
    @Composable
    operator fun invoke() {
        // Automatic update checks stay off while loading or in demo mode; the flag is recomputed
        // on each recomposition.
        WithAppUpdates(automaticEnabled = !loading.value && !demo.value) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Branch order matters: loading wins over everything, and demo mode reaches the
                // workspace even with a null session.
                when {
                    loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }

                    // Setting demo to true moves to the workspace on the next recomposition
                    // without any session, while a successful login is persisted before it lands
                    // in session.
                    !demo.value && session.value == null -> NativeLogin(
                        api = api,
                        language = language.value,
                        onLanguage = { value -> changeLanguage(context, language, value) },
                        onDemo = { demo.value = true },
                        onSuccess = { scope.launch { saveSessionOnLogin(store, it, session) } },
                    )

                    else -> NativeWorkspace(
                        api = api,
                        session = session.value,
                        demo = demo.value,
                        language = language.value,
                        onLanguage = { value -> changeLanguage(context, language, value) },
                        onSessionChange = { next -> scope.launch { saveSessionOnLogin(store, next, session) } },
                        onSignOut = { scope.launch { clearSessionOnLogout(context, store, session, demo) } },
                    )
                }
            }
        }
    }
}
