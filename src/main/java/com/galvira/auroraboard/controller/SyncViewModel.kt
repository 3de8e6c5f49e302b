package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.service.AllServices

/**
 * Runs AllServices.syncNow on a worker thread and reports SYNCING, then FINISHED or ERROR on the
 * main thread. A sync asked for while one runs is not started again.
 */
class SyncViewModel : ViewModel() {
    private val state = MutableLiveData<SyncViewModelState>()

    fun observeState(owner: LifecycleOwner, observer: Observer<SyncViewModelState>) {
        state.observe(owner, observer)
    }

    fun sync() {
        if (state.value == SyncViewModelState.SYNCING) return
        Log.d("<AuroraBoard>", "<SyncViewModel><sync> BEGIN")
        state.value = SyncViewModelState.SYNCING
        Thread {
            AllServices.syncNow { synced ->
                Handler(Looper.getMainLooper()).post {
                    state.value = if (synced) SyncViewModelState.FINISHED else SyncViewModelState.ERROR
                }
            }
        }.start()
    }
}
