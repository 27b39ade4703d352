// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API), which no reachable
// registry serves. Only what the app calls: addOnSuccessListener and addOnFailureListener. A listener added
// after completion runs at once on the adding thread; one added before runs on the thread that completes
// the task (Google's runs on the main thread).
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> internal constructor() {
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val onSuccess = mutableListOf<OnSuccessListener<T>>()
    private val onFailure = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        synchronized(this) { if (!done) { onSuccess += listener; return this } }
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        synchronized(this) { if (!done) { onFailure += listener; return this } }
        error?.let(listener::onFailure)
        return this
    }

    internal fun succeed(value: T) = complete(value, null)

    internal fun fail(e: Exception) = complete(null, e)

    private fun complete(value: T?, e: Exception?) {
        synchronized(this) { check(!done) { "Task is already complete" }; result = value; error = e; done = true }
        @Suppress("UNCHECKED_CAST")
        if (e == null) onSuccess.forEach { it.onSuccess(value as T) } else onFailure.forEach { it.onFailure(e) }
        onSuccess.clear(); onFailure.clear()
    }

    internal companion object {
        fun <T> succeeded(value: T) = Task<T>().apply { succeed(value) }
        fun <T> failed(e: Exception) = Task<T>().apply { fail(e) }
    }
}
