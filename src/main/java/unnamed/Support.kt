/*
 * Gives suspend library calls a form that takes an explicit continuation, all built on
 * CoroutineSupport.startOrReturn, which starts the suspend block in the caller's continuation and
 * answers either its value or COROUTINE_SUSPENDED. It also supplies small helpers: thrown
 * failures, a debug-log check, a size guess for iterables, untyped holders, deferred chaining and
 * an awaitAll wrapper. StreamCollector routes each flow value to a collector or a channel by case
 * index, ChannelRelay forwards a channel into another until the source closes, and InitRunner runs
 * suspend initializers in list order.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.joinAll

// Continuation-taking forms of suspend calls: each answers the result or COROUTINE_SUSPENDED.
fun Flow<Any?>.collect(collector: FlowCollector<Any?>?, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { collect(collector!!) }

fun FlowCollector<Any?>.emit(value: Any?, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { emit(value) }

/**
 * A closed and empty channel throws ClosedReceiveChannelException out of this call, or its close
 * cause if one was given.
 */
fun ReceiveChannel<Any?>.receive(continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { receive() }

/**
 * A failed deferred rethrows its exception here.
 */
fun Deferred<Any?>.await(continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { await() }

fun Job.join(continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { join() }

fun Collection<Job>.joinAll(continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { joinAll() }

/**
 * Suspends until the channel is closed or the producer is cancelled, then runs block, for example
 * a CloseHandler that unregisters a callback.
 */
fun ProducerScope<Any?>.awaitClose(block: () -> Unit, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { awaitClose(block) }

/**
 * Relies on EditBlock, a two-argument suspend lambda, to stand in as DataStore's suspend
 * transform.
 */
fun DataStore<Preferences>.edit(transform: EditBlock, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { edit(transform as suspend (MutablePreferences) -> Unit) }

object Failures {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object Checks {
    /**
     * True only if the tag is loggable at DEBUG level.
     */
    fun isLoggable(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)
}

object CollectionSizes {
    /**
     * Example: listOf(1, 2, 3) gives 3, while an Iterable that is not a Collection gives default
     * without being iterated.
     */
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

/**
 * The last two slots default to null for callers that need only two.
 */
class SlotHolder(val first: Any?, val second: Any?, val third: Any? = null, val fourth: Any? = null)

class RefBox(val ref: Any?)

class ValueHolder(val value: Any?)

object CoroutineSupport {
    /**
     * Runs block without a dispatcher in the caller's continuation. When the block finishes
     * without suspending, its value is answered directly and an exception thrown before suspending
     * propagates to the caller. Otherwise COROUTINE_SUSPENDED is answered and the continuation
     * resumes later.
     */
    fun startOrReturn(continuation: Continuation<*>, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)

    fun log(error: Throwable?, tag: String, message: String) {
        Log.d(tag, message, error)
    }
}

object DeferredSupport {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun propagate(source: Deferred<Any?>, target: CompletableDeferred<Any?>) {
        // The handler runs only after source has completed, so getCompleted is valid in the
        // success branch; cancellation arrives as a CancellationException and fails the target.
        source.invokeOnCompletion { error ->
            if (error == null) target.complete(source.getCompleted()) else target.completeExceptionally(error)
        }
    }
}

class AwaitAllOperation(private val deferreds: Array<Deferred<Any?>>) {
    /**
     * Answers the results in array order, and fails as soon as any deferred fails.
     */
    fun await(continuation: Continuation<*>): Any? = CoroutineSupport.startOrReturn(continuation) { awaitAll(*deferreds) }
}

class StreamCollector(private val target: Any?, private val caseIndex: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Case 0 emits into a collector and every other index sends into a channel, where send
        // suspends while the channel cannot take the value.
        if (caseIndex == 0) (target as FlowCollector<Any?>).emit(value) else (target as SendChannel<Any?>).send(value)
    }
}

class ChannelRelay(val source: ReceiveChannel<Any?>) {
    companion object {
        fun relay(relay: ChannelRelay, target: SendChannel<Any?>, continuation: Continuation<*>): Any? =
            CoroutineSupport.startOrReturn(continuation) { for (item in relay.source) target.send(item) }
    }
}

/** Produces values into a channelFlow's scope; the caller implements it. */
interface ChannelProducer {
    suspend fun produce(scope: ProducerScope<Any?>?)
}

/**
 * Lets code that holds a raw continuation call the suspend produce.
 */
fun ChannelProducer.produce(scope: ProducerScope<Any?>?, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { produce(scope) }

/** Handed to each initializer. */
interface InitScope

object InitRunner {
    /**
     * Runs each initializer to completion before starting the next; an empty list runs nothing and
     * answers Unit.
     */
    fun runAll(initializers: List<*>, scope: InitScope, continuation: Continuation<*>): Any? =
        CoroutineSupport.startOrReturn(continuation) {
            for (initializer in initializers) (initializer as suspend (InitScope) -> Unit)(scope)
        }
}
