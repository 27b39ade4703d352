/*
 * Callback of type (Boolean) -> Unit that holds the photo-input state, including body type and
 * production year drafts that NativePhotoInputLambda3 does not carry. On each call it hands that
 * state, with the Boolean result, to onConsentResult.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

internal class NativePhotoInputLambda4(
    private val `$draftPlateNumber`: MutableState<String>,
    private val `$draftMake`: MutableState<String>,
    private val `$scope`: CoroutineScope,
    private val `$draftModel`: MutableState<String>,
    private val `$draftBodyType`: MutableState<String>,
    private val `$draftProductionYear`: MutableState<String>,
    private val `$busy`: MutableState<Boolean>,
    private val `$plateCandidates`: List<Any?>,
    private val `$modelCandidates`: List<Any?>,
    private val `$api`: MobileApi,
    private val `$token`: String,
    private val `$sessionId`: Long,
    private val `$context`: Context,
    private val `$preparedPhoto`: MutableState<Any?>,
) : (Boolean) -> Unit {
    override operator fun invoke(result: Boolean) {
        // The arguments are positional, in constructor order, with the result last; swapping two
        // MutableState<String> fields would still compile, so keep this call in step with the
        // fields.
        onConsentResult(`$draftPlateNumber`, `$draftMake`, `$scope`, `$draftModel`, `$draftBodyType`, `$draftProductionYear`, `$busy`, `$plateCandidates`, `$modelCandidates`, `$api`, `$token`, `$sessionId`, `$context`, `$preparedPhoto`, result)
    }
}
