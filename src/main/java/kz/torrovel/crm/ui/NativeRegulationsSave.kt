/*
 * Sends a regulations save and reports the outcome in the shared error state. On success it
 * reloads through nativeRegulationsLoad so the values and result reflect the server. Failures
 * become error text. The busy flag is cleared however the call ends.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal suspend fun NativeRegulationsSave(`$api`: MobileApi, `$bearer`: String,
                                           `$branch`: Long, `$fields`: Map<String, String>,
                                           `$operation`: String,
                                           `$error$delegate`: MutableState<String>,
                                           `$values`: SnapshotStateMap<String, String>,
                                           `$result$delegate`: MutableState<JsonObject?>,
                                           `$cache`: NativeCache, `$busy$delegate`:
                                           MutableState<Boolean>) {
    try {
        val nativeSave: JsonObject =
                `$api`.nativeSave(`$bearer`, `$branch`, "regulations",
                        `$fields` + ("operation_id" to `$operation`))
        // Success and failure share one text state: with ok "true" the server's message is shown,
        // otherwise its error.
        val messageKey = (if (text(nativeSave, "ok") == "true") "message" else "error")
        `$error$delegate`.value = text(nativeSave, messageKey)
        if (text(nativeSave, "ok") == "true")
            // The reload happens only after a successful save.
            nativeRegulationsLoad(`$api`, `$bearer`, `$branch`, `$values`, `$result$delegate`,
                    `$cache`, `$error$delegate`)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as an error message.
        throw e
    } catch (e: Exception) {
        `$error$delegate`.value = nativeFailure(e)
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag never stays set.
        `$busy$delegate`.value = false
    }
}
