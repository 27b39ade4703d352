// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which no reachable
// registry serves. Only what the app reads: the data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
