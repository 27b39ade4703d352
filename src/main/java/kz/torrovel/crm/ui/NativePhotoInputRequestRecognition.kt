/*
 * Suspending call that passes the bearer token, the plate hint and two multipart parts to
 * MobileApi.recognizePhoto and returns its RecognitionResponse; nothing is caught here.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.RecognitionResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody

@Suppress("ktlint:standard:function-naming")
internal suspend fun requestRecognition(
    api: MobileApi,
    bearer: String,
    plateHint: RequestBody,
    body: MultipartBody.Part,
    detailBody: MultipartBody.Part,
): RecognitionResponse = api.recognizePhoto(bearer, plateHint, body, detailBody)
