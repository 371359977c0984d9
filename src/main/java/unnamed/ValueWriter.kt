/*
 * Builds a double preference key from key and applies a single SetValueAction, through edit, to
 * the store for the plugin's context; the scope argument is unused.
 */
package unnamed

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

/**
 * Writes a single value under the given key to the store obtained for the plugin's context.
 */
class ValueWriter(
    val key: String,
    val plugin: StorePlugin,
    val value: Double,
) {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope) {
        val preferenceKey = doublePreferencesKey(key)
        val store = StoreAccess.storeFor(plugin.context)
        val action = SetValueAction(preferenceKey, value, null)
        store.edit(action)
    }
}
