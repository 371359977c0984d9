/*
 * The plug-in's preferences store, Jetpack DataStore: one store file for the app, kept once opened,
 * and the edit that ValueWriter applies to it.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.coroutines.Continuation

class StorePlugin(val context: Context)

object StoreAccess {
    private val stores = HashMap<String, DataStore<Preferences>>()

    @Synchronized
    fun storeFor(context: Context): DataStore<Preferences> {
        val file = File(context.filesDir, "datastore/health.preferences_pb")
        return stores.getOrPut(file.path) { PreferenceDataStoreFactory.create(produceFile = { file }) }
    }
}

class SetValueAction(val key: Preferences.Key<Double>, val value: Double, val continuation: Continuation<*>?) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[key] = value
    }
}
