/*
 * Callbacks that TimerView makes when its time runs out or stop is pressed.
 */
package com.galvira.auroraboard.view

interface TimerViewDelegate {

    fun onTimerIsUp()

    fun onTimerStop()
}
