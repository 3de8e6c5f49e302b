/*
 * Starts the sign-up activity the same way, by package and canonical class name.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun startSignUpActivity(context: Context) {
    context.startActivity(Intent().apply {
        setClassName("com.galvira.decoyboard", SignUpActivity::class.java.canonicalName!!)
    })
}
