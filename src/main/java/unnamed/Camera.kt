/*
 * Turns camera2 availability callbacks into values sent through a ProducerScope, reads and caches
 * the camera id list, and switches the torch. A CameraAvailabilityCallback works in one of two
 * modes: it forwards the availability of one monitored camera, or it re-queries the whole id list
 * through a CameraIdRepository on every change. CloseHandler undoes the registration of such a
 * callback when the producer closes. The remaining types hold session, stream and capture-request
 * data for feature-combination queries, and ImageFormats names image formats for logging.
 */
package unnamed

import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log
import android.util.Size
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

/**
 * Supplies an object on demand; CameraIdRepository casts each result to CameraManager, and any
 * other type fails that cast with a ClassCastException that queryIds does not catch.
 */
fun interface InstanceProvider {
    fun get(): Any?
}

class CameraThreads(val executor: Executor, private val handler: Handler) {
    /**
     * Each Runnable is posted to the handler's looper thread; the executor is built once, on the
     * first access.
     */
    val lazyExecutor: Lazy<Executor> = lazy { Executor { handler.post(it) } }

    fun handler(): Handler = handler
}

/** Sends `cameraId to available` for every camera. */
class AvailabilityListener(private val scope: ProducerScope<Any?>) : CameraManager.AvailabilityCallback() {
    override fun onCameraAvailable(cameraId: String) {
        scope.trySend(cameraId to true)
    }

    override fun onCameraUnavailable(cameraId: String) {
        scope.trySend(cameraId to false)
    }
}

/**
 * Holds the single camera id whose availability changes a CameraAvailabilityCallback forwards,
 * together with the manager it is registered on.
 */
class CameraAvailabilityMonitor(val cameraManager: CameraManager, val threads: CameraThreads, val cameraId: String)

/** Sends the availability of the monitor's camera, or the camera id list of the repository on any change. */
class CameraAvailabilityCallback private constructor(
    private val scope: ProducerScope<Any?>,
    private val monitor: CameraAvailabilityMonitor?,
    private val repository: CameraIdRepository?,
) : CameraManager.AvailabilityCallback() {
    /**
     * Monitor mode: the repository is null, so changed filters callbacks by the monitor's camera
     * id.
     */
    constructor(scope: ProducerScope<Any?>, monitor: CameraAvailabilityMonitor) : this(scope, monitor, null)

    /**
     * Repository mode: every callback re-queries the full id list, whatever camera id it names.
     */
    constructor(repository: CameraIdRepository, scope: ProducerScope<Any?>) : this(scope, null, repository)

    override fun onCameraAvailable(cameraId: String) = changed(cameraId, true)

    override fun onCameraUnavailable(cameraId: String) = changed(cameraId, false)

    /**
     * The repository mode is checked first. Each public constructor sets exactly one of monitor
     * and repository, so the !! cannot fail through them. Example: a monitor on "5" ignores a
     * callback for "7", and sends false when "5" becomes unavailable. A failed query answers null,
     * and then nothing is sent.
     */
    private fun changed(cameraId: String, available: Boolean) {
        if (repository != null) {
            repository.queryIds()?.let { CameraIdRepository.emitIds(scope, it) }
        } else if (cameraId == monitor!!.cameraId) {
            scope.trySend(available)
        }
    }
}

/** Unregisters availability callback [second]: from CameraManager [first] (1, 3) or from monitor [first]'s manager (2). */
class CloseHandler(private val caseIndex: Int, private val first: Any?, private val second: Any?) : () -> Unit {
    override fun invoke() {
        // Case 2 casts first to a monitor and uses its manager; every other index treats first as
        // the CameraManager itself, so a mismatched type throws ClassCastException.
        val manager = if (caseIndex == 2) (first as CameraAvailabilityMonitor).cameraManager else first as CameraManager
        manager.unregisterAvailabilityCallback(second as CameraManager.AvailabilityCallback)
    }
}

class CameraIdRepository(val cameraManagerProvider: InstanceProvider, val threads: CameraThreads) {
    /**
     * Guards the writes to cachedIds made by queryIds.
     */
    val lock = Any()
    /**
     * Null until a query succeeds. A failed query leaves the previous list in place.
     */
    var cachedIds: List<String>? = null

    /**
     * Asks the manager for a fresh list on each call and caches it. Example: with cameras "0" and
     * "1" it caches and answers ["0", "1"]. On CameraAccessException it logs and answers null.
     */
    fun queryIds(): List<String>? = try {
        val ids = (cameraManagerProvider.get() as CameraManager).cameraIdList.toList()
        synchronized(lock) { cachedIds = ids }
        ids
    } catch (e: CameraAccessException) {
        Log.d("CameraIdRepository", "Failed to query the camera id list", e)
        null
    }

    companion object {
        fun emitIds(scope: ProducerScope<Any?>, ids: List<String>) {
            // trySend does not suspend, so this can run on the callback thread; if the channel is
            // closed, the list is dropped.
            scope.trySend(ids)
        }
    }
}

class TorchControl(val cameraManager: CameraManager, val cameraId: String) {
    companion object {
        /** Turns the torch on for a non-zero [torchState]; [flags] is a default-argument mask and changes nothing. */
        fun updateTorch(control: TorchControl, torchState: Int, flags: Int): Job {
            // Any non-zero state turns the torch on. Example: 0 turns it off and 1 turns it on.
            control.cameraManager.setTorchMode(control.cameraId, torchState != 0)
            // The setTorchMode call has already returned, so the job is answered completed and a
            // caller joining it does not wait.
            return Job().apply { complete() }
        }
    }
}

class TorchCorrection(val torchControl: TorchControl)

class ActiveRequest(val job: Job)

class RequestRegistry {
    /**
     * A plain insertion-ordered set with no lock of its own.
     */
    val activeRequests: MutableSet<ActiveRequest> = mutableSetOf()
}

class CaptureRequestHost(private val processor: Processor) {
    /** The camera device that captures the submitted requests. */
    fun interface Processor {
        /**
         * Answers a deferred that completes with the device's result for the submitted requests.
         */
        fun submit(requests: List<*>): CompletableDeferred<Any?>
    }

    companion object {
        fun processorOf(host: CaptureRequestHost): Processor = host.processor
    }
}

class FeatureQueryOwner(val session: SessionState)

class SessionState(val component: SessionComponent) {
    /**
     * Pairs with closed, so that the closed flag can be read and changed under one lock.
     */
    val lock = Any()
    var closed = false
}

class SessionComponent(val controllerProvider: InstanceProvider)

/**
 * A null featureQuery means the controller offers no feature-combination check.
 */
class SessionController(val featureQuery: FeatureCombinationChecker?)

/** Asks the camera device whether a session configuration is supported. */
interface FeatureCombinationChecker {
    suspend fun check(config: SessionConfig): QueryResult
}

/**
 * Lets code that holds a raw continuation call the suspend check: it answers the QueryResult, or
 * COROUTINE_SUSPENDED when the check suspends.
 */
fun FeatureCombinationChecker.check(config: SessionConfig, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { check(config) }

class QueryRequest(val config: SessionConfig)

class SessionConfig(val outputs: List<OutputConfig>, val sessionParameters: Map<*, *>)

class OutputConfig(val streams: List<StreamSpec>)

/**
 * One output stream: its pixel size, an ImageFormat constant and a dynamic range profile.
 */
class StreamSpec(val size: Size, val format: Int, val dynamicRangeProfile: Long)

/** [status]: 1 supported, 2 unsupported, else unknown. */
class QueryResult(val status: Int)

object ImageFormats {
    /**
     * Maps the listed constants to their names, for example ImageFormat.JPEG to "JPEG"; any other
     * value gives "UNKNOWN(" followed by the number and ")".
     */
    fun nameOf(format: Int): String = when (format) {
        ImageFormat.JPEG -> "JPEG"
        ImageFormat.YUV_420_888 -> "YUV_420_888"
        ImageFormat.PRIVATE -> "PRIVATE"
        ImageFormat.RAW_SENSOR -> "RAW_SENSOR"
        ImageFormat.RAW10 -> "RAW10"
        ImageFormat.JPEG_R -> "JPEG_R"
        ImageFormat.YCBCR_P010 -> "YCBCR_P010"
        ImageFormat.NV21 -> "NV21"
        else -> "UNKNOWN($format)"
    }
}
