// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging), which no
// reachable registry serves. Only what the app overrides. A started intent carrying EXTRA_INSTALLATION_ID
// (sent by the stand-in FirebaseMessaging.register()) goes to onRegistered; any other intent with extras is
// a data message, its string extras becoming RemoteMessage.data. onNewToken is never called: no token source.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onRegistered(installationId: String) {}
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val id = extras?.getString(EXTRA_INSTALLATION_ID)
        when {
            id != null -> onRegistered(id)
            extras != null && !extras.isEmpty -> onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it).orEmpty() }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        const val EXTRA_INSTALLATION_ID = "com.google.firebase.messaging.installation_id"
    }
}
