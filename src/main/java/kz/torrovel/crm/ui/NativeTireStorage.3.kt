package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import retrofit2.HttpException

private suspend fun load(
    api: MobileApi,
    bearer: String,
    orgId: Long,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<JsonObject?>,
    refreshingState: MutableState<Boolean>,
    cache: NativeCache,
    statusState: MutableState<String>,
) {
    var loading by loadingState
    var data by dataState
    var refreshing by refreshingState
    var status by statusState
    loading = true
    try {
        val response = api.nativeScreen(bearer, orgId, "tire-workspace")
        // A response without ok "true" throws here, so it falls into the generic catch below and
        // is reported like a lost connection.
        if (text(response, "ok") != "true") error(text(response, "error"))

        data = response
        refreshing = true
        // Only responses that passed the ok check reach the cache, and the write runs off the
        // caller's dispatcher.
        withContext(Dispatchers.IO) { cache.put("tire-storage", response) }
        status = ""
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        refreshing = false
        status = when {
            // Authorization failures drop the shown data so stale content is not kept on screen.
            cause is HttpException && cause.code() in listOf(401, 403) -> {
                data = null
                "Нет доступа. Выполните вход заново."
            }
            // Data here is whatever was shown before this call, so the message depends on whether
            // anything is on screen.
            data == null -> "Для первой загрузки рабочего экрана нужна связь."
            else -> "Нет связи. Показаны сохранённые данные."
        }
    } finally {
        // Loading is cleared on every exit, cancellation included.
        loading = false
    }
}

@Composable private fun TireCounter(label: String, value: Int, modifier: Modifier, onClick: () -> Unit) = Surface(onClick = onClick, modifier = modifier.heightIn(min = 92.dp), shape = RoundedCornerShape(19.dp), color = MaterialTheme.colorScheme.surface) { Column(Modifier.padding(14.dp)) { Text(value.toString(), fontSize = 24.sp, fontWeight = FontWeight.Black); Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 15.sp) } }
