/*
 * Firebase messaging entry point that forwards installation ids to CrmPush.registered, requests
 * registration again on a new token, and hands each message's data to CrmPush.show.
 */
package kz.torrovel.crm.sync

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CrmPushMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) = CrmPush.registered(this, installationId)
    override fun onNewToken(token: String) { runCatching { FirebaseMessaging.getInstance().register() } }
    override fun onMessageReceived(message: RemoteMessage) = CrmPush.show(this, message.data)
}
