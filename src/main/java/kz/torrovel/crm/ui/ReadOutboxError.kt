/*
 * Opens a WebOutbox just for one error lookup; use closes it even on failure, and the result may
 * be null.
 */
package kz.torrovel.crm.ui

import android.content.Context
import kz.torrovel.crm.data.WebOutbox

private suspend fun readOutboxError(context: Context, owner: String, branch: Long, operationId: String): String? =
    WebOutbox(context).use { it.error(owner, branch, operationId) }
