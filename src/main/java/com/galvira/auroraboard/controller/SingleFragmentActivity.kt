package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

/**
 * An activity that shows the one fragment createFragment gives; it is made once, and kept across
 * recreation by the fragment manager.
 */
abstract class SingleFragmentActivity : AppCompatActivity() {

    protected abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        if (getFragment() == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, createFragment()).commitNow()
        }
    }

    fun getFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
}
