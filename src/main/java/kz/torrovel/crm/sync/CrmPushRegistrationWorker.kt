/*
 * Sends the saved installation id and the session's refresh token to the push-device endpoint,
 * authorised with the access token. It runs only while the stored owner matches the restored
 * session, and it reports progress through CrmPush.status.
 */
package kz.torrovel.crm.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kz.torrovel.crm.data.ApiFactory
import kz.torrovel.crm.data.SessionStore

class CrmPushRegistrationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val fid = CrmPush.fid(applicationContext) ?: return Result.success()
        val session = SessionStore(applicationContext).restoreSession() ?: return Result.success()
        // Rebuilds the same "<organization id>:<user id>" key that bind stores, so an id saved for
        // another user is never sent. Each early exit returns success, so WorkManager does not
        // retry.
        if (CrmPush.owner(applicationContext) != "${session.organization?.id}:${session.user?.id}") return Result.success()
        val tokens = session.tokens ?: return Result.success()
        return try {
            val response = ApiFactory.create().pushDevice("Bearer ${tokens.accessToken}", mapOf("action" to "register", "installation_id" to fid, "refresh_token" to tokens.refreshToken))
            if (response.asJsonObject.get("ok")?.asBoolean == true) { CrmPush.status.value = "Мгновенные уведомления подключены"; Result.success() } else { CrmPush.status.value = "Сервер не подтвердил push. Повторите подключение."; Result.retry() }
        } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) { CrmPush.status.value = "Нет связи с push-сервером. Повторяем подключение…"; Result.retry() }
    }
}
