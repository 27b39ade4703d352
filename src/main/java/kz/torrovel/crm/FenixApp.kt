package kz.torrovel.crm

import android.app.Application
import androidx.work.Configuration
import kz.torrovel.crm.data.ApiFactory
import kz.torrovel.crm.data.FenixDatabase
import kz.torrovel.crm.data.WebSyncWorker
import kz.torrovel.crm.sync.SyncWorker

class FenixApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration at its first use in onCreate below.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // ApiFactory is initialized first, before the sync workers are scheduled and the database
        // is opened.
        ApiFactory.initialize(this)
        // Schedule the background web sync.
        WebSyncWorker.schedule(this)
        // Open the offline database.
        FenixDatabase.get(this)
        // Background offline-work sync.
        SyncWorker.schedule(this)
    }
}
