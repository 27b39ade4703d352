/*
 * Holds everything a regulations save needs and, when called with no arguments, hands it to
 * nativeRegulationsSaveAction. That makes it usable as a click handler. The save state, error
 * text, result and edited values are shared MutableState or SnapshotStateMap objects, so the
 * action's updates reach the screen that built this object.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import com.google.gson.JsonObject

class NativeDirectoriesSyntheticLambda7(private val `$isAdmin`: Boolean,
                                        private val `$values`:
                                        SnapshotStateMap<String, String>,
                                        private val `$scope`: CoroutineScope,
                                        private val
                                        `$busy$delegate`: MutableState<Boolean>,
                                        private val `$error$delegate`:
                                        MutableState<String>, private val `$api`:
                                        MobileApi, private val `$bearer`: String,
                                        private val `$branch`: Long,
                                        private val `$fields`: Map<String, String>,
                                        private val `$operation`: String, private val
                                        `$result$delegate`: MutableState<JsonObject?>,
                                        private val `$cache`: NativeCache) : Function0<Unit> {
    override fun invoke() {
        // All twelve stored values are forwarded unchanged, in the order
        // nativeRegulationsSaveAction declares them.
        nativeRegulationsSaveAction(`$isAdmin`, `$values`, `$scope`, `$busy$delegate`,
                `$error$delegate`, `$api`, `$bearer`, `$branch`, `$fields`, `$operation`,
                `$result$delegate`, `$cache`)
    }
}
