/*
 * The states SyncViewModel sets: SYNCING while a sync runs, then FINISHED or ERROR.
 */
package com.galvira.auroraboard.controller

enum class SyncViewModelState {
    SYNCING, ERROR, FINISHED
}
