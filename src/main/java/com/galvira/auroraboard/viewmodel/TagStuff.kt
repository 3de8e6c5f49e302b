/*
 * Toggles a named tag on an entity and reports the outcome through two LiveData values that
 * screens observe. toggleTag reads the tag's current state, saves the flipped state on a new
 * thread, and posts the result back to the main looper. Screens reset each value with its clear
 * method once they have handled it.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galvira.auroraboard.service.AllServices

/**
 * Tag toggling (like "~flag", block "~block") shared by the climb view models: the save runs off the
 * main thread; success sets changed, failure a warning text.
 */
class TagStuff {
    /**
     * Null means no warning is shown; any other value is the text to show.
     */
    private val warning = MutableLiveData<String?>(null)
    private val changed = MutableLiveData<Boolean>(false)

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }

    fun clearWarning() {
        warning.value = null
    }

    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
        changed.observe(owner, observer)
    }

    fun clearChanged() {
        changed.value = false
    }

    fun toggleTag(entityUUID: String, name: String) {
        Log.d("<AuroraBoard>", "<TagStuff><toggleTag> BEGIN $name")
        // Read on the calling thread before the worker starts, so the value saved is the opposite
        // of whether the tag is present right now.
        val isListed = !AllServices.readEntityHasTagWithName(entityUUID, name)
        Thread {
            val saved = AllServices.saveTag(entityUUID, name, isListed)
            // LiveData's value setter must run on the main thread, so the outcome is posted there.
            Handler(Looper.getMainLooper()).post {
                if (saved) {
                    changed.value = true
                } else {
                    warning.value = "Could not save the tag."
                }
            }
        }.start()
        Log.d("<AuroraBoard>", "<TagStuff><toggleTag> END")
    }
}
