/*
 * A suspendable block whose kind byte picks its job: kind 0 runs AcmPermissionHelper.run, and any
 * other kind revokes every Health Connect permission through the HealthDataManager's client.
 * invoke builds a fresh copy bound to the given continuation and starts it. The invoked flag lets
 * a resumed copy return instead of repeating the work.
 */
package unnamed

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class PermissionLambda(val receiver: Any?, continuation: Continuation<*>?, val kind: Byte) :
    SuspendBlock(1, continuation), (Any?) -> Any? {
    /**
     * Set before each suspending call, so a resumed invokeSuspend skips the work.
     */
    var invoked = false

    override fun invoke(value: Any?): Any? {
        val continuation = value as Continuation<*>
        return (create(continuation) as PermissionLambda).invokeSuspend(Unit)
    }

    override fun create(continuation: Continuation<*>): Continuation<*> {
        when (kind.toInt()) {
            // create casts receiver to the type that kind expects, so a mismatched receiver fails
            // here with ClassCastException.
            0 -> return PermissionLambda(receiver as AcmPermissionHelper, continuation, 0)
            else -> return PermissionLambda(receiver as HealthDataManager, continuation, 1)
        }
    }

    override fun invokeSuspend(value: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                if (invoked) return value
                invoked = true
                return (receiver as AcmPermissionHelper).run(this)
            }
            else -> {
                if (!invoked) {
                    Log.i("FLUTTER_HEALTH", "Revoking all Health Connect permissions")
                    val controller = (receiver as HealthDataManager).healthClient.permissions()
                    invoked = true
                    // If revokeAll suspends, the marker is passed up; on resume invoked is already
                    // set and the block returns true.
                    if (controller.revokeAll(this) == COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return true
            }
        }
    }
}
