package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Forwards every argument to nativeDetailingLoad unchanged, in the same order.
 */
internal suspend fun loadDetailing(
  context: Context,
  branch: Long,
  api: MobileApi,
  bearer: String,
  busy: MutableState<Boolean>,
  cache: MutableState<NativeCache?>,
  owner: MutableState<String>,
  draft: MutableState<DetailingDraft>,
  data: MutableState<JsonObject?>,
  journalSnapshot: MutableState<NativeJournalSnapshot>,
  draftReady: MutableState<Boolean>,
  message: MutableState<String?>,
) = nativeDetailingLoad(context, branch, api, bearer, busy, cache, owner, draft, data, journalSnapshot, draftReady, message)
