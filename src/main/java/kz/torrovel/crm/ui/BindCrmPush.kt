/*
 * Passes the current session, which may be null, to CrmPush.bind, but only outside demo mode and
 * after loading has ended.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.sync.CrmPush

internal fun bindCrmPushIfReady(
    context: Context,
    isDemo: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    session: MutableState<LoginResponse?>,
) {
    if (isDemo.value || isLoading.value) return
    CrmPush.bind(context, session.value)
}
