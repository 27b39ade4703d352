/*
 * Saves a fixed JSON result under a key from the state's current date, the same key
 * NativeBayBoardLoad reads.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kz.torrovel.crm.data.NativeCache

internal class NativeBayBoardStore(
    private val cache: NativeCache,
    private val result: JsonObject,
    private val dateState: MutableState<LocalDate>,
) {
    fun store() {
        cache.put("bay-board:${dateState.value}", result)
    }
}
