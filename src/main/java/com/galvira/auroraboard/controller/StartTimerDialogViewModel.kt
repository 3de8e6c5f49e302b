/*
 * Holds the fixed list of intervals offered by the timer picker, each pairing a value with its
 * display label.
 */
package com.galvira.auroraboard.controller

class StartTimerDialogViewModel {
    /**
     * Order is display order, since the adapter indexes this list by position. Values step by 10
     * up to 120, by 30 up to 300, then by 60 up to 600; for example 150 is labelled "2 minutes 30
     * seconds".
     */
    val options: List<IntervalOption> = listOf(
        IntervalOption(10, "10 seconds"),
        IntervalOption(20, "20 seconds"),
        IntervalOption(30, "30 seconds"),
        IntervalOption(40, "40 seconds"),
        IntervalOption(50, "50 seconds"),
        IntervalOption(60, "1 minute"),
        IntervalOption(70, "1 minute 10 seconds"),
        IntervalOption(80, "1 minute 20 seconds"),
        IntervalOption(90, "1 minute 30 seconds"),
        IntervalOption(100, "1 minute 40 seconds"),
        IntervalOption(110, "1 minute 50 seconds"),
        IntervalOption(120, "2 minutes"),
        IntervalOption(150, "2 minutes 30 seconds"),
        IntervalOption(180, "3 minutes"),
        IntervalOption(210, "3 minutes 30 seconds"),
        IntervalOption(240, "4 minutes"),
        IntervalOption(270, "4 minutes 30 seconds"),
        IntervalOption(300, "5 minutes"),
        IntervalOption(360, "6 minutes"),
        IntervalOption(420, "7 minutes"),
        IntervalOption(480, "8 minutes"),
        IntervalOption(540, "9 minutes"),
        IntervalOption(600, "10 minutes")
    )
}
