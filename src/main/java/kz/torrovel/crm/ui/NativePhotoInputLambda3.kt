/*
 * Callback of type (Uri?) -> Unit that holds the coroutine scope, the busy flag, the draft plate,
 * make and model states, the candidate lists, the API, the token, the session id, the context and
 * the prepared-photo state. On each call it forwards them all, with the picked uri, to
 * onPhotoPicked.
 */
package kz.torrovel.crm.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

internal class NativePhotoInputLambda3(
    private val `$scope`: CoroutineScope,
    private val `$busy`: MutableState<Boolean>,
    private val `$draftPlateNumber`: MutableState<String>,
    private val `$draftMake`: MutableState<String>,
    private val `$draftModel`: MutableState<String>,
    private val `$plateCandidates`: List<Any?>,
    private val `$modelCandidates`: List<Any?>,
    private val `$api`: MobileApi,
    private val `$token`: String,
    private val `$sessionId`: Long,
    private val `$context`: Context,
    private val `$preparedPhoto`: MutableState<Any?>,
) : (Uri?) -> Unit {
    override operator fun invoke(uri: Uri?) {
        // A null uri is passed on unchanged, so onPhotoPicked decides how to treat it.
        onPhotoPicked(`$scope`, `$busy`, `$draftPlateNumber`, `$draftMake`, `$draftModel`, `$plateCandidates`, `$modelCandidates`, `$api`, `$token`, `$sessionId`, `$context`, `$preparedPhoto`, uri)
    }
}
