package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeJournal

private class PendingMessageClear(
    private val pending: List<NativeJournal>,
    private val message: MutableState<String>
) {
    // Drops the "saved on the phone" notice once nothing is left to send.
    suspend operator fun invoke() {
        // Only this exact notice text is cleared, and only when the queue is empty. If the wording
        // changes where it is set, change it here too.
        if (pending.isEmpty() && message.value == "Сохранено на телефоне. Отправка выполняется автоматически.") {
            message.value = ""
        }
    }
}
