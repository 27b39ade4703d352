/*
 * Packages the state a regulations list needs into one LazyListScope function. Every value is
 * fixed when the object is built, and each invoke passes them, in the same order, to
 * NativeRegulationsContent along with the list scope it receives. The MutableState values are
 * shared with whoever built this object, so changes made inside the content show up in that
 * caller's state.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * The lists, token and branch id are fixed for the life of the instance, so fresh data needs a new
 * instance.
 */
class NativeDirectoriesSyntheticLambda1(private val `$rows`:
        List<JsonObject>, private
        val `$categoryList`: List<JsonObject>, private val `$scope`: CoroutineScope,
        private val
        `$isAdmin`: Boolean, private val `$api`: MobileApi, private val `$token`: String,
        private val
        `$selectedBranchId`: Long, private val `$query$delegate`: MutableState<String>,
        private val
        `$cache`: NativeCache, private val `$error$delegate`: MutableState<String>,
        private val
        `$result$delegate`: MutableState<JsonObject?>, private val
        `$isLoading$delegate`: MutableState<Boolean>,
        private val `$values`: MutableState<Map<String,
            String>>, private val `$editingCategoryId$delegate`: MutableState<String?>,
        private val
        `$editingCategoryName$delegate`: MutableState<String>) :
        Function1<LazyListScope, Unit> {
    override fun invoke(`$this$LazyColumn`: LazyListScope) {
        // The list scope goes last, after the fifteen stored values, and the argument order must
        // match NativeRegulationsContent's parameters.
        NativeRegulationsContent(`$rows`, `$categoryList`, `$scope`, `$isAdmin`, `$api`, `$token`,
                `$selectedBranchId`, `$query$delegate`, `$cache`, `$error$delegate`,
                `$result$delegate`, `$isLoading$delegate`, `$values`, `$editingCategoryId$delegate`,
                `$editingCategoryName$delegate`, `$this$LazyColumn`)
    }
}
