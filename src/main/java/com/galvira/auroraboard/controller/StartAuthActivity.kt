/*
 * Opens the auth screen with an explicit intent naming a package and the activity's canonical
 * class name.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun startAuthActivity(context: Context) {
    context.startActivity(Intent().apply {
        setClassName("com.galvira.decoyboard", AuthActivity::class.java.canonicalName!!)
    })
}
