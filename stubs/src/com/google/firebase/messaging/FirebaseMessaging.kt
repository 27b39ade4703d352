// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which no reachable
// registry serves. Only what the app calls. There is no Firebase backend behind it: register() makes a
// local installation id (22 URL-safe base64 characters, kept in the app's preferences until unregister())
// and hands it to the app's own MESSAGING_EVENT service, whose onRegistered receives it.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    @Volatile var isAutoInitEnabled = false

    fun register(): Task<Void?> {
        val app = application() ?: return Task.failed(IllegalStateException("No application is running"))
        val intent = Intent(FirebaseMessagingService.ACTION).setPackage(app.packageName)
        val service = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
            ?: return Task.failed(IllegalStateException("The app declares no ${FirebaseMessagingService.ACTION} service"))
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_ID, null) ?: newId().also { prefs.edit().putString(KEY_ID, it).apply() }
        app.startService(intent.setClassName(service.packageName, service.name).putExtra(FirebaseMessagingService.EXTRA_INSTALLATION_ID, id))
        return Task.succeeded(null)
    }

    fun unregister(): Task<Void?> {
        application()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.remove(KEY_ID)?.apply()
        return Task.succeeded(null)
    }

    companion object {
        private const val PREFS = "firebase_messaging_stand_in"
        private const val KEY_ID = "installation_id"
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance

        private fun newId() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))

        // Firebase finds the application through its own start-up provider; the stand-in asks the framework.
        private fun application(): Context? = runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        }.getOrNull()
    }
}
