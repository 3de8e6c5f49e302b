// TEMP-STUB(issue 10)
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

class TagStuff {
    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {}
    fun clearWarning() {}
    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {}
    fun clearChanged() {}
    fun toggleTag(entityUUID: String, name: String) {}
}
