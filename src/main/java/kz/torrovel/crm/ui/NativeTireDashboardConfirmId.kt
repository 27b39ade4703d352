package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache

/**
 * The same point, tire id and revision always build the same key string; a new revision builds a
 * new key.
 */
suspend fun nativeTireDashboardConfirmId(cache: NativeCache, bp: Long, id: String, r: JsonObject): String =
    // Operation id keyed by point, tire id and revision.
    cache.durableOperationId("confirm:$bp:$id:${text(r, "revision")}")
