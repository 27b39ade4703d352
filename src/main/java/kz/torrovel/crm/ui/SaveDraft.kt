package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

import kz.torrovel.crm.data.NativeDraft

internal suspend fun saveDraft(
    onCreate: suspend (NativeDraft) -> Boolean,
    draft: MutableState<NativeDraft>,
    saving: MutableState<Boolean>,
) {
    // Only a failed create resets saving. Success leaves it true.
    if (!onCreate(draft.value)) saving.value = false
}
