package com.galvira.auroraboard.service

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds view models (and picker options) that screens hand to each other by a key, since
 * arguments and intents carry only the key.
 */
object ViewModelCache {
    private val viewModels = ConcurrentHashMap<String, Any>()

    /**
     * Returns the new key of the model.
     */
    fun cacheViewModel(viewModel: Any): String {
        val key = UUID.randomUUID().toString()
        viewModels[key] = viewModel
        return key
    }

    /**
     * The model cached under the key, or null once its cache was cleared.
     */
    fun getViewModel(key: String): Any? = viewModels[key]

    fun clearCaches(keys: Collection<String>) {
        keys.forEach { viewModels.remove(it) }
    }

    fun clearCaches() {
        viewModels.clear()
    }
}
