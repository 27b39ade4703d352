package kz.torrovel.crm.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import kz.torrovel.crm.data.WorkspaceItem

// Opens WhatsApp with a "car is ready, please come to pay" message for the customer
internal fun sendReadyMessage(item: WorkspaceItem, context: Context, contact: String): () -> Unit = {
    val message = URLEncoder.encode(
        "Здравствуйте, ${item.customer}! Ваш автомобиль ${item.plate} готов. Просим подойти для оплаты.",
        "UTF-8",
    )
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$contact?text=$message")))
}
