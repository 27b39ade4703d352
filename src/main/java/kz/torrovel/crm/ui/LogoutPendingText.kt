package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import kz.torrovel.crm.data.NativeJournal

private class LogoutPendingText(
    private val pending: List<NativeJournal>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The count is pending.size, so 3 queued entries give "На телефоне есть 3 операций". An
        // empty list shows the plain re-login line instead.
        Text(
            text = if (pending.isEmpty()) {
                "Вы сможете войти снова."
            } else {
                "На телефоне есть ${pending.size} операций. Для их отправки нужно снова войти в этот же аккаунт."
            }
        )
    }
}
