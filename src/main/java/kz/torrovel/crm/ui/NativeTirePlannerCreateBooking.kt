package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Bundles everything the booking creation needs so it can be passed as a plain no-argument
 * callback. The MutableState holders are read when invoked, but branch, tireDraft, plateFormat,
 * bearer and onlineOnly stay fixed from construction.
 */
class NativeTirePlannerCreateBooking(
    private val scope: CoroutineScope,
    private val branch: Long,
    private val tireDraft: TireDraft,
    private val plateFormat: String,
    private val bookingDraft: MutableState<TireBookingDraft>,
    private val gate: Mutex,
    private val busy: MutableState<Boolean>,
    private val cache: NativeCache,
    private val api: MobileApi,
    private val bearer: String,
    private val message: MutableState<String>,
    private val onlineOnly: Boolean,
    private val date: MutableState<String>,
    private val filter: MutableLongState,
    private val data: MutableState<JsonObject?>,
    private val form: MutableState<JsonObject?>,
    private val creating: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Forwards every captured value unchanged to createTirePlannerBooking.
     */
    override fun invoke(): Unit = createTirePlannerBooking(
        scope, branch, tireDraft, plateFormat, bookingDraft, gate, busy, cache, api, bearer, message,
        onlineOnly, date, filter, data, form, creating
    )
}
