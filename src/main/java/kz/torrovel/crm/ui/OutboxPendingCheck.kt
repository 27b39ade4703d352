/*
 * Reports whether the outbox holds any pending entries for the given owner, closing the WebOutbox
 * once the check ends.
 */
package kz.torrovel.crm.ui

import android.content.Context

import kz.torrovel.crm.data.WebOutbox

internal class OutboxPendingCheck(
  private val context: Context,
  private val owner: String,
) {
  suspend operator fun invoke(): Boolean = WebOutbox(context).use { it.pending(owner).isNotEmpty() }
}
