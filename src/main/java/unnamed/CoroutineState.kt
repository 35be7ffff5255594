/*
 * Runs twenty-three separate suspend bodies inside one coroutine class. caseIndex picks the body,
 * and label records where that body resumes. invoke calls create to build a fresh instance that
 * carries firstArg and secondArg, with the receiver value placed in firstArg for some cases, and
 * then starts it through invokeSuspend with a Unit success. Before each suspending call, a body
 * stores the next label and returns COROUTINE_SUSPENDED if the call suspends; when resumed, the
 * same body runs again and branches on label to carry on. The bodies cover camera availability
 * listening, torch correction, request bookkeeping, data store edits, deferred propagation, a
 * counted channel consumer and a card payment flow.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Several suspend lambda bodies merged into one class; [caseIndex] selects the body
 * and [label] holds the suspension point reached inside it.
 */
class CoroutineState : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Label 0 means the body has not started. Each body accepts only the labels it stores itself
     * and fails on any other value as a resume before invoke.
     */
    var label: Int = 0
    /**
     * Fixed for the life of an instance and copied into every instance that create builds. create
     * turns any value above 21 into 22, so every such value runs the final payment body.
     */
    val caseIndex: Int
    /**
     * Holds either a captured value or the receiver handed to create. Several bodies reuse it to
     * carry live state across a suspension (a scope, a consumer, an API response), or clear it to
     * null once it has been read into a local.
     */
    var firstArg: Any? = null
    /**
     * Captured when the instance is built and never reassigned. Each body casts it to the type
     * that body needs, so the wrong type fails with ClassCastException only when the body runs.
     */
    val secondArg: Any?

    constructor(host: CaptureRequestHost, completion: Continuation<Any?>?, requests: List<*>) : super(2, completion) {
        caseIndex = 11
        firstArg = host
        secondArg = requests
    }

    /**
     * Used for bodies whose receiver arrives later through create. firstArg stays null until
     * create copies the value into it.
     */
    constructor(secondArg: Any?, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.secondArg = secondArg
    }

    /**
     * Used for bodies that need two captured values and ignore the receiver passed to create.
     */
    constructor(firstArg: Any?, secondArg: Any?, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Every start gets a new instance with label 0, so one captured lambda can be launched any
     * number of times without sharing progress. Cases 1, 2, 3, 6, 7, 8, 10, 14, 18 and the default
     * copy the receiver value into firstArg. Case 16 keeps only secondArg and drops the value, and
     * the remaining cases carry both captured values unchanged.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Any?> {
        return when (caseIndex) {
            0 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 0)
            1 -> CoroutineState(secondArg, completion as Continuation<Any?>, 1).also { it.firstArg = value }
            2 -> CoroutineState(secondArg, completion as Continuation<Any?>, 2).also { it.firstArg = value }
            3 -> CoroutineState(secondArg, completion as Continuation<Any?>, 3).also { it.firstArg = value }
            4 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 4)
            5 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 5)
            6 -> CoroutineState(secondArg, completion as Continuation<Any?>, 6).also { it.firstArg = value }
            7 -> CoroutineState(secondArg, completion as Continuation<Any?>, 7).also { it.firstArg = value }
            8 -> CoroutineState(secondArg, completion as Continuation<Any?>, 8).also { it.firstArg = value }
            9 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 9)
            10 -> CoroutineState(secondArg, completion as Continuation<Any?>, 10).also { it.firstArg = value }
            // The typed constructor sets caseIndex to 11 by itself. These casts throw
            // ClassCastException if the captured values are not a host and a list.
            11 -> CoroutineState(firstArg as CaptureRequestHost, completion as Continuation<Any?>, secondArg as List<*>)
            12 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 12)
            13 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 13)
            14 -> CoroutineState(secondArg, completion as Continuation<Any?>, 14).also { it.firstArg = value }
            15 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 15)
            16 -> CoroutineState(secondArg, completion as Continuation<Any?>, 16)
            17 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 17)
            18 -> CoroutineState(secondArg, completion as Continuation<Any?>, 18).also { it.firstArg = value }
            19 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 19)
            20 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 20)
            21 -> CoroutineState(firstArg, secondArg, completion as Continuation<Any?>, 21)
            else -> CoroutineState(secondArg, completion as Continuation<Any?>, 22).also { it.firstArg = value }
        }
    }

    /**
     * p1 becomes the receiver, and p2 must be the caller's continuation. Because the new instance
     * starts with a Unit success, the first getOrThrow in each body never throws.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as CoroutineState).invokeSuspend(Result.success(Unit))
    }

    /**
     * Each call either returns COROUTINE_SUSPENDED, after which the runtime calls again with the
     * resumed result, or returns the final value of the body. getOrThrow rethrows a failure from
     * the awaited call, so the body ends with that exception instead of continuing.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseIndex) {
            // Collects the flow in firstArg into a StreamCollector built from secondArg with
            // selector 0. Branch 1 only checks that collection completed without failure.
            0 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val stream = firstArg as Flow<Any?>
                        val collector = StreamCollector(secondArg, 0)
                        // label is stored before the suspending call so that a suspended collect
                        // resumes into branch 1 and does not start a second collection.
                        label = 1
                        if (stream.collect(collector, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        // Reached only when label holds a value that this body never stores.
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Turns camera availability callbacks into a channel producer and keeps it running
            // until the scope closes. The CloseHandler built with selector 1 receives the manager
            // and listener; awaitClose runs it once the channel is closed or the producer is
            // cancelled.
            1 -> {
                val slots = secondArg as SlotHolder
                val threads = slots.second as CameraThreads
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = firstArg as ProducerScope<Any?>
                        val listener = AvailabilityListener(scope)
                        // slots.first supplies the CameraManager and slots.second supplies the
                        // threading objects.
                        val manager = (slots.first as InstanceProvider).get() as CameraManager
                        // The Executor overload of registerAvailabilityCallback exists only from
                        // API 28. Older releases get the Handler overload, so callbacks reach the
                        // listener on the camera thread in both branches.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            manager.registerAvailabilityCallback(threads.lazyExecutor.value, listener)
                        } else {
                            manager.registerAvailabilityCallback(listener, threads.handler())
                        }
                        // Built before suspending, so the manager and listener it holds are the
                        // same objects that were registered above.
                        val closeHandler = CloseHandler(1, manager, listener)
                        label = 1
                        if (scope.awaitClose(closeHandler, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Same pattern as case 1, but the monitor supplies both the CameraManager and the
            // executor, and selector 2 tells CloseHandler it holds a monitor and a callback.
            2 -> {
                val monitor = secondArg as CameraAvailabilityMonitor
                val threads = monitor.threads
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = firstArg as ProducerScope<Any?>
                        // The callback receives both the producer scope and the monitor, so it can
                        // send into the channel using the monitor's state.
                        val callback = CameraAvailabilityCallback(scope, monitor)
                        val manager = monitor.cameraManager
                        // Same API 28 split: the executor from monitor.threads on newer releases,
                        // a handler from the same threads object before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            manager.registerAvailabilityCallback(threads.executor, callback)
                        } else {
                            manager.registerAvailabilityCallback(callback, threads.handler())
                        }
                        val closeHandler = CloseHandler(2, monitor, callback)
                        label = 1
                        if (scope.awaitClose(closeHandler, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Registers the availability callback first and then seeds the channel with an initial
            // id list, so changes that occur after registration are still reported by the
            // callback. Unlike cases 1 and 2, this body always uses the Handler overload, whatever
            // the API level.
            3 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = firstArg as ProducerScope<Any?>
                        val repository = secondArg as CameraIdRepository
                        val callback = CameraAvailabilityCallback(repository, scope)
                        val manager = repository.cameraManagerProvider.get() as CameraManager
                        manager.registerAvailabilityCallback(callback, repository.threads.handler())
                        // cachedIds is read under repository.lock so that a concurrent writer
                        // cannot be seen half-way. The snapshot is then used outside the lock.
                        val cached = synchronized(repository.lock) {
                            repository.cachedIds
                        }
                        // A cached list is emitted as it is. Otherwise queryIds runs, and a null
                        // result emits nothing, leaving the channel empty until the callback sends
                        // something.
                        if (cached != null) {
                            CameraIdRepository.emitIds(scope, cached)
                        } else {
                            val ids = repository.queryIds()
                            if (ids != null) {
                                CameraIdRepository.emitIds(scope, ids)
                            }
                        }
                        // Selector 3 hands the manager and the registered callback to
                        // CloseHandler, which awaitClose runs when the producer ends.
                        val closeHandler = CloseHandler(3, manager, callback)
                        label = 1
                        if (scope.awaitClose(closeHandler, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Waits for the request's job and then removes the request from the registry's
            // activeRequests. If the join resumes with a failure, such as cancellation of this
            // coroutine, getOrThrow throws first and the request stays in the list.
            4 -> {
                val request = firstArg as ActiveRequest
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val job = request.job
                        label = 1
                        if (job.join(this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                (secondArg as RequestRegistry).activeRequests.remove(request)
                return Unit
            }
            // Waits for every pending job, then turns the torch off and back on through two
            // updateTorch jobs run one after the other. The first call uses 0 and the second uses
            // 2, with 6 in both. Both debug logs are written only when the CXCP tag is loggable.
            5 -> {
                val torchControl = (secondArg as TorchCorrection).torchControl
                val suspended = COROUTINE_SUSPENDED
                // resumedAt records the label this call began with, so each stage runs exactly
                // once across resumptions. Starting at 0 or resuming at 1 runs both updates,
                // resuming at 2 runs only the second, and resuming at 3 goes straight to the final
                // log.
                val resumedAt = label
                when (resumedAt) {
                    0 -> {
                        result.getOrThrow()
                        val pending = firstArg as List<Job>
                        label = 1
                        if (pending.joinAll(this) == suspended) return suspended
                    }
                    1, 2, 3 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Reached after joinAll, either in the same call when it did not suspend or after
                // a resume at label 1.
                if (resumedAt <= 1) {
                    if (Checks.isLoggable("CXCP")) {
                        Log.d("CXCP", "Re-enable Torch to correct the Torch state")
                    }
                    val disableJob = TorchControl.updateTorch(torchControl, 0, 6)
                    label = 2
                    if (disableJob.join(this) == suspended) return suspended
                }
                // Resuming at 2 means the first update's job has finished, so only the second
                // update is issued.
                if (resumedAt <= 2) {
                    val enableJob = TorchControl.updateTorch(torchControl, 2, 6)
                    label = 3
                    if (enableJob.join(this) == suspended) return suspended
                }
                if (Checks.isLoggable("CXCP")) {
                    Log.d("CXCP", "Re-enable Torch to correct the Torch state, done")
                }
                return Unit
            }
            // Runs the producer with the scope that create placed in firstArg.
            6 -> {
                val scope = firstArg as ProducerScope<Any?>?
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val producer = secondArg as ChannelProducer
                        // firstArg is cleared before suspending so the instance does not keep the
                        // scope alive while it waits. The local scope still passes it to produce.
                        firstArg = null
                        label = 1
                        if (producer.produce(scope, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Forwards every value of the source flow into the receiver collector, so this lambda
            // re-emits the captured flow unchanged.
            7 -> {
                val emitter = firstArg as FlowCollector<Any?>?
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val source = secondArg as Flow<Any?>
                        // Cleared for the same reason as in case 6: the local emitter still
                        // carries the collector into collect.
                        firstArg = null
                        label = 1
                        if (source.collect(emitter, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Hands the initializer list and the receiver scope to InitRunner.runAll and finishes
            // with Unit once it completes.
            8 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val initScope = firstArg as InitScope
                        val initializers = secondArg as List<*>
                        label = 1
                        // The initializers are cast only to a list of unknown element type, so
                        // runAll decides how each element is treated.
                        if (InitRunner.runAll(initializers, initScope, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Calls the captured block with the holder's value and this continuation. The block's
            // result becomes this lambda's result, returned directly when it does not suspend and
            // through branch 1 after a resume.
            9 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val block = firstArg as Function2<Any?, Any?, Any?>
                        val value = (secondArg as ValueHolder).value
                        label = 1
                        // label is already 1 here, so a suspended block resumes into the branch
                        // that returns its value.
                        val outcome = block.invoke(value, this)
                        if (outcome == suspended) return suspended
                        return outcome
                    }
                    1 -> {
                        return result.getOrThrow()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            // Lets the relay copy into the SendChannel given as receiver. This body returns Unit,
            // not anything the relay produces.
            10 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val target = firstArg as SendChannel<Any?>
                        val relay = secondArg as ChannelRelay
                        label = 1
                        if (ChannelRelay.relay(relay, target, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Submits the captured requests to the host's processor and returns the awaited value
            // of the resulting Deferred.
            11 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // processorOf is looked up on each start, so every launch submits to
                        // whichever processor the host holds at that moment.
                        val deferred = CaptureRequestHost.processorOf(firstArg as CaptureRequestHost).submit(secondArg as List<*>)
                        label = 1
                        val outcome = deferred.await(this)
                        if (outcome == suspended) return suspended
                        return outcome
                    }
                    1 -> {
                        return result.getOrThrow()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            // Asks the session's feature query whether the requested configuration is supported,
            // and returns true only when the result status is 1.
            12 -> {
                val suspended = COROUTINE_SUSPENDED
                val queryOutcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val session = (firstArg as FeatureQueryOwner).session
                        val config = (secondArg as QueryRequest).config
                        label = 1
                        // The controller is read under session.lock so that a concurrent close
                        // cannot slip in between. A closed session throws IllegalStateException
                        // from inside the lock.
                        val featureQuery = synchronized(session.lock) {
                            if (session.closed) throw IllegalStateException("Check failed.")
                            (session.component.controllerProvider.get() as SessionController).featureQuery
                        }
                        // A controller without a featureQuery fails with 'Required value was
                        // null.' instead of running the check.
                        if (featureQuery == null) {
                            Failures.illegalState("Required value was null.")
                            return null
                        }
                        queryOutcome = featureQuery.check(config, this)
                        if (queryOutcome == suspended) return suspended
                    }
                    // After a resume, the query result arrives as the resumed value instead of
                    // from the call to check.
                    1 -> queryOutcome = result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val request = secondArg as QueryRequest
                val queryResult = queryOutcome as QueryResult
                val status = queryResult.status
                // Descriptions are built only when CXCP debug logging is on. Each output becomes a
                // list of size, format and dynamic range strings, one per stream spec, and status
                // 2 logs UNSUPPORTED while any status other than 1 or 2 logs UNKNOWN.
                if (Checks.isLoggable("CXCP")) {
                    val outputs = request.config.outputs
                    val streamDescriptions = ArrayList<Any?>(CollectionSizes.sizeOrDefault(outputs, 10))
                    for (output in outputs) {
                        val streams = output.streams
                        val specDescriptions = ArrayList<Any?>(CollectionSizes.sizeOrDefault(streams, 10))
                        for (spec in streams) {
                            specDescriptions.add("size=" + spec.size + ", format=" + ImageFormats.nameOf(spec.format) + ", dynamicRangeProfile" + spec.dynamicRangeProfile)
                        }
                        streamDescriptions.add(specDescriptions)
                    }
                    Log.d(
                        "CXCP",
                        StringBuilder("FeatureCombinationQueryImpl#isSupported: result = ")
                            .append(if (status == 1) "SUPPORTED" else if (status == 2) "UNSUPPORTED" else "UNKNOWN")
                            .append(" for sessionParameters = ").append(request.config.sessionParameters)
                            .append(" and streams = ").append(streamDescriptions).toString()
                    )
                }
                // For example, status 2 and status 0 both return false; only status 1 counts as
                // supported.
                return queryResult.status == 1
            }
            // Runs a preferences edit on the storage's store and returns the resulting Preferences
            // snapshot. The editing flag blocks nested edits.
            13 -> {
                val storage = firstArg as DataStorage
                val editing = storage.editing
                val suspended = COROUTINE_SUSPENDED
                var edited: Any? = null
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // A call that arrives while the flag is set fails at once and leaves the
                        // flag untouched. This includes a call made while another edit on the same
                        // storage is suspended in store.edit.
                        if (editing.get()) {
                            Failures.illegalState("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                            return null
                        }
                        // From here the flag stays set across the suspension in edit. It is
                        // cleared on each way out: a failed edit call, a failed resume, a failed
                        // cast, or a normal return.
                        editing.set(true)
                        try {
                            val store = storage.store
                            val editBlock = EditBlock(secondArg as Function1<Any?, Any?>, null, 7)
                            label = 1
                            edited = store.edit(editBlock, this)
                            if (edited == suspended) return suspended
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            edited = result.getOrThrow()
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // A result that is not a Preferences throws ClassCastException after the flag has
                // been cleared.
                val snapshot: Preferences
                try {
                    snapshot = edited as Preferences
                } catch (e: Throwable) {
                    editing.set(false)
                    throw e
                }
                // Cleared only once the snapshot is in hand, so the flag covers the whole edit,
                // including the wait while it was suspended.
                editing.set(false)
                return snapshot
            }
            // Sends the receiver command to the processor overload for its concrete type and
            // finishes with Unit.
            14 -> {
                val command = firstArg as Command
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val processor = secondArg as CommandProcessor
                        label = 1
                        // This when has no else branch, which the compiler accepts only when the
                        // four listed types cover every Command. A new subtype has to be added
                        // here.
                        val outcome = when (command) {
                            is PrimaryCommand -> processor.process(command, this)
                            is SecondaryCommand -> processor.process(command, this)
                            is TertiaryCommand -> processor.process(command, this)
                            is QuaternaryCommand -> processor.process(command, this)
                        }
                        if (outcome == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Logs each item and then runs the queue's handler on it, finishing with Unit when the
            // handler completes.
            15 -> {
                val item = secondArg
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Unlike the other CXCP logs in this class, this one is not wrapped in
                        // Checks.isLoggable, so it runs for every item.
                        Log.d("CXCP", "PruningProcessingQueue: Processing $item")
                        val handler = (firstArg as ProcessingQueue).handler
                        label = 1
                        if (handler.invoke(item, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Receives items from the channel in slots.third and passes each to the consumer in
            // slots.second, decrementing the shared counter in slots.fourth after each one. It
            // returns Unit when a decrement reaches exactly zero; for example, a counter of 2 ends
            // the body after the second item.
            16 -> {
                val slots = secondArg as SlotHolder
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The counter must be positive on entry, otherwise the body fails with
                        // 'Check failed.'. A positive counter falls through into the receive loop
                        // below.
                        if (((slots.fourth as RefBox).ref as AtomicInteger).get() <= 0) {
                            Failures.illegalState("Check failed.")
                            return null
                        }
                    }
                    // Resumed after receive: the consumer stored in firstArg before suspending
                    // gets the item, and then the loop continues unless the counter has reached
                    // zero.
                    1 -> {
                        val consumer = firstArg as CoroutineState
                        val item = result.getOrThrow()
                        firstArg = null
                        label = 2
                        if (consumer.invoke(item, this) == suspended) return suspended
                        // Reached when the consumer did not suspend. A nonzero result falls out of
                        // the when into the loop for the next item.
                        if (((slots.fourth as RefBox).ref as AtomicInteger).decrementAndGet() == 0) return Unit
                    }
                    2 -> {
                        result.getOrThrow()
                        if (((slots.fourth as RefBox).ref as AtomicInteger).decrementAndGet() == 0) return Unit
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Receive and hand on items until the shared counter drops to zero.
                while (true) {
                    (slots.first as CoroutineScope).coroutineContext.ensureActive()
                    // The consumer and channel are read from slots on every pass, and the
                    // ensureActive call above throws CancellationException once the scope in
                    // slots.first is cancelled.
                    val consumer = slots.second as CoroutineState
                    val channel = slots.third as ReceiveChannel<Any?>
                    // firstArg carries the consumer across the receive suspension for branch 1. It
                    // is cleared before the consumer call because branch 2 does not need it.
                    firstArg = consumer
                    label = 1
                    val item = channel.receive(this)
                    // Breaking out of the loop returns COROUTINE_SUSPENDED; the runtime later
                    // re-enters through branch 1 or 2, and from there the loop resumes.
                    if (item == suspended) break
                    firstArg = null
                    label = 2
                    if (consumer.invoke(item, this) == suspended) break
                    if (((slots.fourth as RefBox).ref as AtomicInteger).decrementAndGet() == 0) return Unit
                }
                // Reached only by break, which happens when receive or the consumer call has
                // suspended.
                return suspended
            }
            // Waits for every deferred in firstArg and returns their results. secondArg appears
            // only in the debug log text.
            17 -> {
                val control = secondArg
                val suspended = COROUTINE_SUSPENDED
                val results: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        if (Checks.isLoggable("CXCP")) {
                            Log.d("CXCP", "StillCaptureRequestControl: Waiting for deferred list from $control")
                        }
                        val deferreds = firstArg as Collection<Deferred<Any?>>
                        label = 1
                        // An empty collection yields an empty list without suspending. Otherwise
                        // AwaitAllOperation waits on an array copy of the deferreds.
                        results = if (deferreds.isEmpty()) {
                            emptyList<Any?>()
                        } else {
                            AwaitAllOperation(deferreds.toTypedArray()).await(this)
                        }
                        // Both the empty list and a result that came back without suspending fall
                        // through to the final log and are returned.
                        if (results == suspended) return suspended
                    }
                    1 -> results = result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (Checks.isLoggable("CXCP")) {
                    Log.d("CXCP", "StillCaptureRequestControl: Waiting for deferred list from $control done")
                }
                // After a resume, this is the value delivered through branch 1, so the caller gets
                // the same kind of result either way.
                return results
            }
            // Emits the receiver value once to the captured collector and finishes with Unit.
            18 -> {
                val value = firstArg
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val emitter = secondArg as FlowCollector<Any?>
                        // The value is already held in a local, so firstArg is cleared to avoid
                        // keeping it referenced while emit is suspended.
                        firstArg = null
                        label = 1
                        if (emitter.emit(value, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Invokes the supplier with only this continuation, expecting a Deferred, and links it
            // to the captured CompletableDeferred.
            19 -> {
                val suspended = COROUTINE_SUSPENDED
                val deferred: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val supplier = firstArg as Function1<Any?, Any?>
                        label = 1
                        deferred = supplier.invoke(this)
                        if (deferred == suspended) return suspended
                    }
                    1 -> deferred = result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Runs once the Deferred exists, whether it was returned directly or delivered by
                // a resume at label 1.
                DeferredSupport.propagate(deferred as Deferred<Any?>, secondArg as CompletableDeferred<Any?>)
                return Unit
            }
            // Links each deferred returned by the supplier to the CompletableDeferred at the same
            // position in secondArg: item 0 goes to targets[0], item 1 to targets[1], and so on.
            // targets needs at least as many entries as the result, or indexing throws
            // IndexOutOfBoundsException.
            20 -> {
                val suspended = COROUTINE_SUSPENDED
                val results: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val supplier = firstArg as Function1<Any?, Any?>
                        label = 1
                        results = supplier.invoke(this)
                        if (results == suspended) return suspended
                    }
                    1 -> results = result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val items = results as Iterable<*>
                val targets = secondArg as ArrayList<*>
                var index = 0
                for (item in items) {
                    val next = index + 1
                    // index turns negative only if the Int counter wraps past Int.MAX_VALUE, and
                    // this check hands that case to throwIndexOverflow.
                    if (index < 0) {
                        CommonUtils.throwIndexOverflow()
                    }
                    // Each item must be a Deferred and each target a CompletableDeferred, or the
                    // casts throw partway through, after the earlier pairs are already linked.
                    DeferredSupport.propagate(item as Deferred<Any?>, targets[index] as CompletableDeferred<Any?>)
                    index = next
                }
                return Unit
            }
            // Same as case 0, collecting the flow in firstArg into a StreamCollector built from
            // secondArg, but with selector 4.
            21 -> {
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val stream = firstArg as Flow<Any?>
                        // Only the selector differs from case 0, so the two bodies share
                        // StreamCollector and differ in the branch it takes.
                        val collector = StreamCollector(secondArg, 4)
                        label = 1
                        if (stream.collect(collector, this) == suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            else -> {
                // Runs a payment for the view model. CARD requests first fetch an encryption key
                // and rewrite the request payload; every request then awaits the main API call;
                // PAY_PAGE requests also fetch a mapping id into the pay page context before
                // success is reported. A failure of either call goes to onFailure with its code
                // and body and ends the body.
                val viewModel = secondArg as PaymentViewModel
                val payPageContext = viewModel.payPageContext
                val flowValues = viewModel.flowValues
                val suspended = COROUTINE_SUSPENDED
                // resumedAt works with the resumedAt <= 1 and resumedAt <= 2 checks to skip stages
                // already done. A resume at 2 goes straight to handling the API response, and a
                // resume at 3 goes straight to storing the mapping id.
                val resumedAt = label
                // These locals are assigned only on the paths that use them. firstArg carries the
                // scope across the suspension at label 1 and the response across label 3, because
                // locals do not survive a suspension.
                lateinit var scope: CoroutineScope
                var fetchedKey = false
                var keyOutcome: Any? = null
                var apiOutcome: Any? = null
                lateinit var response: ApiResponse
                var mappingOutcome: Any? = null
                when (resumedAt) {
                    0 -> {
                        result.getOrThrow()
                        scope = firstArg as CoroutineScope
                        // Analytics failures are ignored.
                        try {
                            // The tracker lookup is also inside the try, so a missing EventTracker
                            // cannot interrupt the payment either.
                            val tracker = Services.instance().get(EventTracker::class.java) as EventTracker
                            tracker.track(tracker.newEvent("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_STARTED"))
                        } catch (e: Exception) {
                        }
                        // Requests of any other type skip the key fetch, leaving fetchedKey false.
                        if (viewModel.request.type == "CARD") {
                            // The key call runs as an async child of the receiver scope using
                            // PaymentCall selector 1. The scope is saved in firstArg because the
                            // main API call needs it again after the resume.
                            val keyCall = scope.async(block = PaymentCall(viewModel, null, 1) as suspend CoroutineScope.() -> Any?)
                            firstArg = scope
                            label = 1
                            keyOutcome = keyCall.await(this)
                            if (keyOutcome == suspended) return suspended
                            fetchedKey = true
                        }
                    }
                    1 -> {
                        scope = firstArg as CoroutineScope
                        keyOutcome = result.getOrThrow()
                        fetchedKey = true
                    }
                    // The main API call has finished, so only the response handling below runs.
                    2 -> apiOutcome = result.getOrThrow()
                    3 -> {
                        response = firstArg as ApiResponse
                        mappingOutcome = result.getOrThrow()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Covers both a fresh start and a resume after the key fetch; the key response is
                // present only when fetchedKey is true.
                if (resumedAt <= 1) {
                    // Card payments replace the request payload with the card details, encrypted when a key is available.
                    if (fetchedKey) {
                        val keyResponse = keyOutcome as ApiResponse
                        val keyBody = keyResponse.body
                        // A failed key call reports its code and body through onFailure and never
                        // makes the main API call.
                        if (!keyResponse.success) {
                            CoroutineSupport.log(null, "PgV2Vm", "card encryption api call failure")
                            try {
                                val tracker = Services.instance().get(EventTracker::class.java) as EventTracker
                                tracker.track(tracker.newEvent("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_FAILED"))
                            } catch (e: Exception) {
                            }
                            viewModel.onFailure(keyResponse.code, keyBody)
                            return Unit
                        } else {
                            CoroutineSupport.log(null, "PgV2Vm", "card encryption api call success")
                            try {
                                val tracker = Services.instance().get(EventTracker::class.java) as EventTracker
                                tracker.track(tracker.newEvent("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_SUCCESS"))
                            } catch (e: Exception) {
                            }
                            // optString and optLong do not throw on a missing field, so a key body
                            // without them still reaches parseCardDetails. A body that is not
                            // valid JSON throws JSONException.
                            val keyJson = JSONObject(keyBody)
                            val encryptionKey = keyJson.optString("encryptionKey")
                            val keyId = keyJson.optLong("keyId")
                            val card = PaymentViewModel.parseCardDetails(viewModel.request.payload, keyId, encryptionKey)
                            val cvv = card.cvv
                            val cardNumber = card.number
                            val payment = JSONObject()
                            payment.put("type", "CARD")
                            payment.put("authMode", "3DS")
                            val cardDetails = JSONObject()
                            val cardKey = card.encryptionKey
                            // The card's own encryptionKey decides the field names: a non-blank
                            // key sends encryptedCardNumber and encryptedCvv produced by
                            // CommonUtils.encrypt, while a null or blank key sends cardNumber and
                            // cvv unchanged.
                            val numberEntry = if (cardKey != null && !cardKey.isBlank()) {
                                Pair("encryptedCardNumber", CommonUtils.encrypt(cardNumber, cardKey))
                            } else {
                                Pair("cardNumber", cardNumber)
                            }
                            cardDetails.put(numberEntry.first, numberEntry.second)
                            val cvvEntry = if (cardKey != null && !cardKey.isBlank()) {
                                Pair("encryptedCvv", CommonUtils.encrypt(cvv, cardKey))
                            } else {
                                Pair("cvv", cvv)
                            }
                            cardDetails.put(cvvEntry.first, cvvEntry.second)
                            val cardKeyId = card.encryptionKeyId
                            // encryptionKeyId is added only when the parsed card has one.
                            if (cardKeyId != null) {
                                cardDetails.put("encryptionKeyId", cardKeyId)
                            }
                            cardDetails.put("cardHolderName", card.holderName)
                            val expiry = JSONObject()
                            expiry.put("month", card.expiryMonth)
                            expiry.put("year", card.expiryYear)
                            cardDetails.put("expiry", expiry)
                            payment.put("cardDetails", cardDetails)
                            payment.put("merchantUserId", card.merchantUserId)
                            // The new request keeps the original requestId and type and replaces
                            // only the payload with the built JSON, so the API call below sends
                            // these card details.
                            viewModel.request = PaymentRequest(viewModel.request.requestId, payment.toString(), viewModel.request.type)
                        }
                    }
                    // Every request type reaches this call, and non-CARD requests arrive here
                    // directly. firstArg is cleared because no later stage needs the scope.
                    val apiCall = scope.async(block = PaymentCall(viewModel, null, 0) as suspend CoroutineScope.() -> Any?)
                    firstArg = null
                    label = 2
                    apiOutcome = apiCall.await(this)
                    if (apiOutcome == suspended) return suspended
                }
                if (resumedAt <= 2) {
                    response = apiOutcome as ApiResponse
                    val succeeded = response.success
                    val body: String? = response.body
                    val code = response.code
                    // The failure event gets responseCode and error properties, where
                    // body.toString() turns a null body into the text null. The raw body is still
                    // what onFailure receives.
                    if (!succeeded) {
                        CoroutineSupport.log(null, "PgV2Vm", "api call failure")
                        val details = arrayOf(Pair("responseCode", code.toString()), Pair("error", body.toString()))
                        val properties = mapOf(*details)
                        try {
                            val tracker = Services.instance().get(EventTracker::class.java) as EventTracker
                            val event = tracker.newEvent("B2B_PG_API_CALL_FAILED")
                            for (entry in properties.entries) {
                                val key = entry.key
                                event.put(entry.value, key)
                            }
                            tracker.track(event)
                        } catch (e: Exception) {
                        }
                        viewModel.onFailure(code, body)
                        return Unit
                    }
                    CoroutineSupport.log(null, "PgV2Vm", "api call success")
                    // Only PAY_PAGE requests go on to the mapping id fetch; every other type
                    // reports success with the response body here.
                    if (viewModel.request.type != "PAY_PAGE") {
                        viewModel.onSuccess(response.body)
                        return Unit
                    }
                    CoroutineSupport.log(null, "PgV2Vm", "updating pay page context")
                    val fetcher = PayPageContextFetcher
                    // The response is kept in firstArg across the fetch so that branch 3 can still
                    // pass its body to onSuccess.
                    firstArg = response
                    label = 3
                    mappingOutcome = fetcher.fetchMappingId(flowValues, this)
                    if (mappingOutcome == suspended) return suspended
                }
                // A null mappingId passed to put removes the key on Android's JSONObject, so
                // contextJson becomes {} in that case.
                val mappingId = mappingOutcome as String?
                payPageContext.contextJson = JSONObject().put("mappingId", mappingId).toString()
                // flowId falls back to an empty string when FlowValues.get returns null.
                payPageContext.flowId = FlowValues.get("flowId") as String? ?: ""
                // Success is reported only after both context fields are set, so anything reacting
                // to onSuccess sees the updated pay page context.
                viewModel.onSuccess(response.body)
                return Unit
            }
        }
    }
}
