// Stand-in for com.google.android.gms.common.GoogleApiAvailabilityLight and ConnectionResult (Google Play
// services base), which no reachable registry serves. Only what the app calls.
// It answers SERVICE_MISSING, as a plain Android device without Google Play does: this build carries no
// Play services, so CrmPush.bind shows "Push требует сервисы Google Play" and stops before Firebase.
package com.google.android.gms.common

import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

class GoogleApiAvailabilityLight private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SERVICE_MISSING

    companion object {
        private val instance = GoogleApiAvailabilityLight()
        @JvmStatic fun getInstance() = instance
    }
}
