/*
 * Returns a handler that, when invoked, opens the phone dialer prefilled with the contact, without
 * placing the call.
 */
package kz.torrovel.crm.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun dialContact(context: Context, contact: String): () -> Unit = {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$contact")))
}
