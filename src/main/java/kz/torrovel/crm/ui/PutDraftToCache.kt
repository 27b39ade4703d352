/*
 * Writes the current draft into the cache under draftKey; a null cache throws.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

internal suspend fun putDraftToCache(draftKey: String, cache: MutableState<NativeCache?>, draft: MutableState<TireDraft>) = cache.value!!.put(draftKey, draft.value)
