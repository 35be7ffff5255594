/*
 * Tests the camera coroutine bodies against Robolectric's shadow camera manager. Each flow test
 * wraps a CoroutineState in a callbackFlow, copies every value into an unlimited channel and
 * starts changing cameras only after an availability callback is registered. After cancellation,
 * the registered-callback set must be empty, which shows that closing the flow unregisters its
 * callback. Other tests cover the torch correction that waits for pending jobs, capture requests
 * answered by the device stub, and the feature-combination query, including its debug log lines
 * and its failures.
 */
package unnamed

import android.graphics.ImageFormat
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
    /**
     * The shadow lets tests add and remove cameras, which fires the registered availability
     * callbacks.
     */
    private val cameras = shadowOf(manager)
    private val threads = CameraThreads(Executor { it.run() }, Handler(Looper.getMainLooper()))
    /**
     * Unlimited, so forwarding a value never suspends the collector and values are received in
     * send order.
     */
    private val values = Channel<Any?>(Channel.UNLIMITED)

    private fun addCamera(id: String) = cameras.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())

    /**
     * Reads the shadow's static set of availability callbacks by reflection; an empty set means
     * none is registered.
     */
    private fun registered() = ReflectionHelpers.getStaticField<Set<*>>(ShadowCameraManager::class.java, "registeredCallbacks")

    /** Collects the callbackFlow of [state] into [values] once its producer has registered. */
    private suspend fun CoroutineScope.collect(state: CoroutineState): Job {
        val job = launch { callbackFlow(state as suspend ProducerScope<Any?>.() -> Unit).collect { values.send(it) } }
        // Yields until the producer has registered, so the cameras a test changes afterwards reach
        // a callback.
        while (registered().isEmpty()) yield()
        return job
    }

    @Test
    fun everyCameraAvailabilityIsSentUntilCancelled() = runBlocking {
        // Case 1 with a provider and threads sends a (camera id, available) pair for every camera.
        val job = collect(CoroutineState(SlotHolder(InstanceProvider { manager }, threads), null, 1))
        addCamera("7")
        cameras.removeCamera("7")
        assertEquals("7" to true, values.receive())
        assertEquals("7" to false, values.receive())
        job.cancelAndJoin()
        // Cancelling the collector closes the flow, and the callback must be unregistered by then.
        assertTrue(registered().isEmpty())
    }

    @Test
    fun monitorSendsOnlyItsCameraAvailability() = runBlocking {
        // Case 2 with a monitor on "5", so adding camera "7" sends nothing and the first values
        // concern "5" alone.
        val job = collect(CoroutineState(CameraAvailabilityMonitor(manager, threads, "5"), null, 2))
        addCamera("7")
        addCamera("5")
        cameras.removeCamera("5")
        assertEquals(true, values.receive())
        assertEquals(false, values.receive())
        job.cancelAndJoin()
        assertTrue(registered().isEmpty())
    }

    @Test
    fun cameraIdListIsSentCachedAndUpdated() = runBlocking {
        addCamera("0")
        val repository = CameraIdRepository(InstanceProvider { manager }, threads)
        val job = collect(CoroutineState(repository, null, 3))
        // The first value is the current list, and the same list must be cached.
        assertEquals(listOf("0"), values.receive())
        assertEquals(listOf("0"), repository.cachedIds)
        addCamera("1")
        assertEquals(listOf("0", "1"), values.receive())
        job.cancelAndJoin()
        assertTrue(registered().isEmpty())
    }

    @Test
    fun cachedCameraIdListIsSentFirst() = runBlocking {
        addCamera("0")
        val repository = CameraIdRepository(InstanceProvider { manager }, threads)
        // Presets a cache that differs from the real list, so receiving it shows the cached list
        // is sent before any query.
        repository.cachedIds = listOf("cached")
        val job = collect(CoroutineState(repository, null, 3))
        assertEquals(listOf("cached"), values.receive())
        job.cancelAndJoin()
    }

    @Test
    fun torchIsTurnedOffAndOnAfterPendingJobs() = runBlocking {
        addCamera("0")
        val modes = mutableListOf<Boolean>()
        manager.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                modes.add(enabled)
            }
        }, null)
        val pending = Job()
        // Case 5 takes the pending jobs and the torch correction; the torch must not change until
        // every pending job completes.
        val job = launch(block = CoroutineState(listOf(pending), TorchCorrection(TorchControl(manager, "0")), null, 5) as suspend CoroutineScope.() -> Unit)
        // Lets the body start and suspend on the pending job.
        yield()
        assertEquals(emptyList<Boolean>(), modes)
        pending.complete()
        job.join()
        // After the pending job completes, the torch is turned off and then on, leaving it on.
        assertEquals(listOf(false, true), modes)
        assertTrue(cameras.getTorchMode("0"))
    }

    @Test
    fun captureRequestsAnswerTheDeviceResults() {
        val host = CaptureRequestHost(CameraDeviceStub())
        // Expects one result per request, in the order the requests were given.
        val results = runBlocking(block = CoroutineState(host, null, listOf("preview", "still")) as suspend CoroutineScope.() -> Any?)
        assertEquals(listOf("frame 0: preview", "frame 1: still"), results)
    }

    /**
     * Runs case 12 on a session whose controller carries checker, with one 1920x1080 stream in
     * format and dynamic range profile 1; closed is set before the query starts.
     */
    private fun query(checker: FeatureCombinationChecker?, format: Int, closed: Boolean = false): Any? {
        val session = SessionState(SessionComponent { SessionController(checker) }).apply { this.closed = closed }
        val config = SessionConfig(listOf(OutputConfig(listOf(StreamSpec(Size(1920, 1080), format, 1L)))), emptyMap<Any, Any>())
        val state = CoroutineState(FeatureQueryOwner(session), QueryRequest(config), null, 12)
        return runBlocking(block = state as suspend CoroutineScope.() -> Any?)
    }

    @Test
    fun featureCombinationQueryAnswersTheDeviceAndLogsTheStreams() {
        // Makes debug lines for this tag loggable, so the query's log lines are recorded.
        ShadowLog.setLoggable("CXCP", Log.DEBUG)
        val device = CameraDeviceStub(setOf(ImageFormat.YUV_420_888))
        assertEquals(true, query(device, ImageFormat.YUV_420_888))
        assertEquals(false, query(device, ImageFormat.RAW_SENSOR))
        val lines = ShadowLog.getLogsForTag("CXCP").map { it.msg }
        // The supported line names the session parameters and each stream's size, format name and
        // dynamic range profile.
        assertTrue(lines[0], lines[0].contains("SUPPORTED for sessionParameters = {} and streams = [[size=1920x1080, format=YUV_420_888, dynamicRangeProfile"))
        assertTrue(lines[0], lines[0].endsWith("1]]"))
        assertTrue(lines[1], lines[1].contains("UNSUPPORTED") && lines[1].contains("format=RAW_SENSOR"))
    }

    @Test
    fun featureCombinationQueryFailsOnClosedSessionOrMissingQuery() {
        val device = CameraDeviceStub(setOf(ImageFormat.JPEG))
        // A closed session fails a plain check, whose default message is "Check failed."; a
        // controller without a checker fails a null check with "Required value was null."
        assertEquals("Check failed.", assertThrows(IllegalStateException::class.java) { query(device, ImageFormat.JPEG, closed = true) }.message)
        assertEquals("Required value was null.", assertThrows(IllegalStateException::class.java) { query(null, ImageFormat.JPEG) }.message)
    }
}
