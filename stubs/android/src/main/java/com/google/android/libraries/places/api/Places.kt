// Stand-in for Google Places (com.google.android.libraries.places), which is not served: not the
// library; only the members this app calls.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    private var initialized = false

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }
}
