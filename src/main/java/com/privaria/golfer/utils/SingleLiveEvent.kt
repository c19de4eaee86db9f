package com.privaria.golfer.utils

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData for one-off events: each value set is delivered once, to one observer, and not again
 * when a view is recreated. Setting it (or call()) off the main thread posts the value instead.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    override fun setValue(t: T?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postValue(t)
            return
        }
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Fires the event without a value.
     */
    fun call() {
        value = null
    }
}
