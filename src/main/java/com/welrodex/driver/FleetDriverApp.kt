/*
 * Lazily builds the app's shared objects and hands them out from the Application instance. The
 * token store comes first; the API client and repository are built over it, and the location queue
 * is built over the repository. Calling the location queue in onCreate forces that whole chain to
 * be built at startup. The day cache and tracker are created only on first access.
 */
package com.welrodex.driver

import android.app.Application
import androidx.work.Configuration
import com.welrodex.driver.data.api.ApiFactory
import com.welrodex.driver.data.local.DayStateCache
import com.welrodex.driver.data.local.LocationQueue
import com.welrodex.driver.data.repository.DriverRepository
import com.welrodex.driver.data.storage.TokenStore
import com.welrodex.driver.tracking.TrackerController

class FleetDriverApp : Application(), Configuration.Provider {

    val store: TokenStore by lazy { TokenStore(this) }
    /**
     * The same TokenStore instance goes to both the API client and the repository, so both read
     * and clear the same token.
     */
    val repository: DriverRepository by lazy {
    DriverRepository(ApiFactory.create(store), store)
}
    
    val locationQueue: LocationQueue by lazy { LocationQueue(this, repository) }
    val dayStateCache: DayStateCache by lazy { DayStateCache(this) }
    val tracker: TrackerController by lazy { TrackerController(this) }

    /** WorkManager initialises itself from this on first use; no startup provider runs it. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() { 
        super.onCreate()
        // Автоматически запускаем восстановление очереди накопленных GPS точек
        locationQueue.startRecovery() 
    }
}
