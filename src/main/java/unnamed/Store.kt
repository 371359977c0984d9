/*
 * The plug-in's preferences store, Jetpack DataStore: one store file for the app, kept once opened,
 * and the key and edits that ValueWriter sends to it.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import java.io.File
import kotlin.coroutines.Continuation

class StorePlugin(val context: Context)

fun PreferenceKey(name: String): Preferences.Key<Double> = doublePreferencesKey(name)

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

/** The transform handed to the store: a copy of the preferences with the action applied. */
class EditAction(val action: SetValueAction, val continuation: Continuation<*>?, val kind: Byte) :
    suspend (Preferences) -> Preferences {
    override suspend fun invoke(preferences: Preferences): Preferences =
        preferences.toMutablePreferences().also { action(it) }
}

suspend fun DataStore<Preferences>.update(action: EditAction) = updateData(action)
