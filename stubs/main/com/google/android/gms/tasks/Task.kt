// Replacement for Play services Tasks (com.google.android.gms:play-services-tasks), served only from
// Google's own repository: a result that arrives later, its listeners run on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(error: Exception) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<() -> Unit>()
    private var done = false
    private var result: T? = null
    private var exception: Exception? = null

    private fun listen(listener: () -> Unit): Task<T> {
        if (done) main.post(listener) else listeners += listener
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = listen { if (exception == null) listener.onSuccess(result as T) }
    fun addOnFailureListener(listener: OnFailureListener) = listen { exception?.let(listener::onFailure) }
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = listen { listener.onComplete(this) }

    /** Runs work on a background thread and completes with its result or its exception. */
    internal fun runInBackground(work: () -> T): Task<T> {
        Thread {
            val outcome = runCatching(work)
            main.post {
                result = outcome.getOrNull()
                exception = outcome.exceptionOrNull()?.let { it as? Exception ?: RuntimeException(it) }
                done = true
                listeners.forEach { it() }
                listeners.clear()
            }
        }.start()
        return this
    }
}
