/*
 * Wraps a recognition reply with a success flag, an optional draft, the recognized field names and
 * an optional error.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class RecognitionResponse(
    val ok: Boolean = false,
    val draft: RecognitionDraft? = null,
    @SerializedName("recognized_fields") val recognizedFields: List<String> = emptyList(),
    val error: String? = null,
)
