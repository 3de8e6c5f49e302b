/*
 * Starts the sync screen by explicit component: a package plus its canonical class name.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun startSyncActivity(context: Context) {
    context.startActivity(Intent().apply {
        setClassName("com.galvira.decoyboard", SyncActivity::class.java.canonicalName!!)
    })
}
