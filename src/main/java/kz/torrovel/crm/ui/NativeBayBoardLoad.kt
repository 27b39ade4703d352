/*
 * Reads cached bay-board JSON for the date held in shared state.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kz.torrovel.crm.data.NativeCache

internal class NativeBayBoardLoad(
    private val cache: NativeCache,
    private val dateState: MutableState<LocalDate>,
) {
    /**
     * The date is read on each call, so changing it selects another key.
     */
    fun load(): JsonObject? = cache.get("bay-board:${dateState.value}", JsonObject::class.java)
}
