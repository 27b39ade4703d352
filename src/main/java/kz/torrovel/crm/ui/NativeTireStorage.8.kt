package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeJournalSnapshot

// Setters for the tire screens' remembered state.
private fun setHomeText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Passing null clears the stored object, and composables that read this state recompose after the
 * write.
 */
private fun setHomeObject(state: MutableState<JsonObject?>, obj: JsonObject?) { state.value = obj }

private fun setStorageObject(state: MutableState<JsonObject?>, obj: JsonObject?) { state.value = obj }

private fun setStorageText(state: MutableState<String>, value: String) { state.value = value }

private fun setStorageStatus(state: MutableState<String?>, value: String?) { state.value = value }

private fun setStorageJournal(state: MutableState<NativeJournalSnapshot?>, snapshot: NativeJournalSnapshot?) { state.value = snapshot }

/**
 * Internal rather than private, so other files in this module can set the media and record states
 * too.
 */
internal fun setStorageMedia(state: MutableState<PrivateMedia?>, media: PrivateMedia?) { state.value = media }

internal fun setStorageRecord(state: MutableState<JsonObject?>, obj: JsonObject?) { state.value = obj }

private fun setIntakeDraft(state: MutableState<TireIntakeDraft>, draft: TireIntakeDraft) { state.value = draft }
