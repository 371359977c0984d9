/*
 * Builds a PreferenceKey from key and sends a single SetValueAction, wrapped in an EditAction, to
 * the store for the plugin's context; the scope argument is unused.
 */
package unnamed

import android.content.Context

/**
 * Writes a single value under the given key to the store obtained for the plugin's context.
 */
class ValueWriter(
    val key: String,
    val plugin: StorePlugin,
    val value: Double,
) {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: LaunchScope) {
        val request = PreferenceKey(key)
        val context: Context = plugin.context
        val manager = StoreAccess.storeFor(context)
        val action = SetValueAction(request, value, null)
        manager.update(EditAction(action, null, 1))
    }
}
