/*
 * Opens the sign-in screen by explicit component: a package plus the activity's canonical class
 * name.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun startSignInActivity(context: Context) {
    context.startActivity(Intent().apply {
        setClassName("com.galvira.decoyboard", SignInActivity::class.java.canonicalName!!)
    })
}
