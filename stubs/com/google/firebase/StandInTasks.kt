// Part of the Firebase stand-ins (stubs/com/google/firebase): the one way they complete a real
// play-services Task with a result (null for Task<Void>), so callers' listeners run on the main
// looper and kotlinx.coroutines.tasks.await() works, as with the real SDK.
package com.google.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

internal fun <T> taskOf(result: T?): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task
