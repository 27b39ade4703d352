package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import kz.torrovel.crm.data.NativeJournal

internal class LogoutPendingText(
    private val pending: List<NativeJournal>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The count is pending.size with its Russian plural, so 3 queued entries give "На телефоне
        // есть 3 операции". An empty list shows the plain re-login line instead.
        val n = pending.size
        val word = when {
            n % 10 == 1 && n % 100 != 11 -> "операция"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "операции"
            else -> "операций"
        }
        Text(
            text = if (pending.isEmpty()) {
                "Вы сможете войти снова."
            } else {
                "На телефоне есть $n $word. Для их отправки нужно снова войти в этот же аккаунт."
            }
        )
    }
}
