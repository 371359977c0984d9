/*
 * The plug-in engine's side of a call: ChannelCall carries the arguments, ResultCallback and
 * ReplyHandler take the answers (the engine hands in its own). PluginScope is the scope that work
 * is launched on and the Executor that the Health Connect manager answers through.
 */
package unnamed

import android.health.connect.HealthConnectManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

interface ChannelCall {
    val method: String

    fun argument(key: String): Any?
}

interface ResultCallback {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)
}

interface ReplyHandler {
    fun reply(methodName: String, result: Result<Any?>)
}

/**
 * Runs the manager's answers at once on the calling thread; the coroutine that waits for them
 * resumes in its own context.
 */
class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope, Executor {
    override fun execute(command: Runnable) = command.run()
}

object ErrorReporter {
    fun report(resultCallback: ResultCallback, error: Throwable, label: String) {
        Log.e("FLUTTER_HEALTH::ERROR", "$label: ${error.message}")
        resultCallback.error(label, error.message, null)
    }
}

/**
 * Base of the hand-written suspend blocks. It is the continuation that a suspended call resumes:
 * invokeSuspend runs again with the value, and a finished result goes on to the continuation that
 * the block was made with.
 */
abstract class SuspendBlock(val arity: Int, val completion: Continuation<*>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun create(continuation: Continuation<*>): Continuation<*>

    abstract fun invokeSuspend(value: Any?): Any?

    @Suppress("UNCHECKED_CAST")
    override fun resumeWith(result: Result<Any?>) {
        val next = completion as Continuation<Any?>? ?: return
        val outcome = runCatching { invokeSuspend(result.getOrThrow()) }
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) next.resumeWith(outcome)
    }
}

/** Revokes every Health Connect permission of the manager's client when it runs. */
class ActionBlock(val manager: HealthDataManager, val actionId: Int, val continuation: Continuation<*>?) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        suspendCoroutineUninterceptedOrReturn { PermissionLambda(manager, null, 1).invoke(it) }
}

object TaskRunner {
    fun launch(scope: CoroutineScope, reply: ReplyHandler, methodName: String, block: suspend () -> Any?) =
        scope.launch { reply.reply(methodName, runCatching { block() }) }
}

/** The permission step of PermissionLambda kind 0: it answers the permissions granted now. */
class AcmPermissionHelper(val client: HealthConnectManager) {
    fun run(continuation: Continuation<Any?>): Any? =
        suspend { client.getClient().getGrantedPermissions() }.startCoroutineUninterceptedOrReturn(continuation)
}
