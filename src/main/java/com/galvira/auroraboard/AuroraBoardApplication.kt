/*
 * Runs once at process start and wires up the app's shared services. It collects the texts of the
 * validation messages into a map keyed by resource entry name, then builds one APIServer from the
 * configured host. It opens the SQLite database and passes all of these to AllServices.init with
 * the shared preferences, sync, Bluetooth and logger objects. The database helper is kept in a
 * field so onTerminate can close it.
 */
package com.galvira.auroraboard

import android.app.Application
import android.content.Context

import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.SQLiteDatabaseOpenHelper
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ExhibitLogger
import com.galvira.auroraboard.service.SyncServices

/**
 * The app's start: opens the database and hands AllServices what it works with.
 */
class AuroraBoardApplication : Application() {
    /**
     * Set in onCreate, so onTerminate assumes onCreate has already run.
     */
    private lateinit var databaseOpenHelper: SQLiteDatabaseOpenHelper

    override fun onCreate() {
        super.onCreate()
        // The validators' and the server's issue messages are keys; the map gives their texts.
        val stringResources = HashMap<String, String>()
        // Only the ids in validationMessageIds get a text, and a key not listed there is absent
        // from the map.
        for (id in validationMessageIds) {
            // The key is the resource entry name. For example, R.string.name_required gives the
            // key "name_required" mapped to its localized text.
            stringResources[resources.getResourceEntryName(id)] = getString(id)
        }
        val apiServerHost = getString(R.string.api_server_host)
        // This single instance goes both to AllServices and into SyncServices, so both talk to the
        // same host.
        val apiServer = APIServer(apiServerHost)
        // Created before init because init is given writableDatabase, which opens (or creates) the
        // database at that moment.
        databaseOpenHelper = SQLiteDatabaseOpenHelper(this)
        AllServices.init(
            stringResources = stringResources,
            sharedPreferences = getSharedPreferences("AuroraBoard", Context.MODE_PRIVATE),
            apiServerHost = apiServerHost,
            apiServer = apiServer,
            syncServices = SyncServices(apiServer),
            sqliteDatabase = databaseOpenHelper.writableDatabase,
            bluetoothService = BluetoothService(),
            exhibitLogger = ExhibitLogger()
        )
    }

    /**
     * Only emulated processes (the tests) end this way.
     */
    override fun onTerminate() {
        // Closed before super so the database is released while the application is still shutting
        // down.
        databaseOpenHelper.close()
        super.onTerminate()
    }
}

/**
 * Order does not matter, because each id only adds its own entry to the map.
 */
private val validationMessageIds = intArrayOf(
    R.string.comment_too_long, R.string.name_required, R.string.name_too_long, R.string.serial_number_too_long,
    R.string.username_required, R.string.username_too_long, R.string.username_invalid, R.string.username_taken,
    R.string.email_address_required, R.string.email_address_too_long, R.string.email_address_invalid,
    R.string.password_required, R.string.password_too_short
)
