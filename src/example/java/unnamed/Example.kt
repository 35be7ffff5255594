package unnamed

import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Uses the library as an app would, with Robolectric as the Android host. Run: `mvn test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        // The camera id list, before and after a camera is added.
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // The shadow camera is added before the flow starts, so the first query already finds one
        // id.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The executor runs each task inline on the calling thread, and the handler posts to the
        // main looper.
        val repository = CameraIdRepository(InstanceProvider { manager }, CameraThreads(Executor { it.run() }, Handler(Looper.getMainLooper())))
        // Case 3 with a repository makes the flow send camera id lists; the cast is how the state
        // object becomes the callbackFlow's producer block.
        val cameraIds = callbackFlow(CoroutineState(repository, null, 3) as suspend ProducerScope<Any?>.() -> Unit)
        val printer = launch { cameraIds.take(2).collect { println("Camera ids: $it") } }
        // Waits until queryIds has cached a list, so camera "1" is added after the first list was
        // taken and shows up only in the second.
        while (repository.cachedIds == null) yield()
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        // take(2) stops collecting after the second list, so this join returns once both lists are
        // printed.
        printer.join()

        // A preferences edit, and the snapshot it answers.
        val storage = DataStorage(PreferenceDataStoreFactory.create(produceFile = { File(Files.createTempDirectory("example").toFile(), "settings.preferences_pb") }))
        val greeting = stringPreferencesKey("greeting")
        // The edit callback receives the preferences typed as Any?, so the lambda casts them
        // before writing the key.
        val setGreeting = { preferences: Any? -> (preferences as MutablePreferences)[greeting] = "hello" }
        println("Preferences after the edit: " + async(block = CoroutineState(storage, setGreeting, null, 13) as suspend CoroutineScope.() -> Any?).await())

        // A card payment against the payment service stand-in, which answers unpaid.
        val tracker = RecordingEventTracker()
        // Services is process-wide, so registering here lets the payment code look the tracker up
        // by the EventTracker type.
        Services.instance().register(EventTracker::class.java, tracker)
        val card = JSONObject().put("cardNumber", "4111111111111111").put("cvv", "123").put("cardHolderName", "Ada Lovelace")
            .put("expiryMonth", "12").put("expiryYear", "2030").put("merchantUserId", "user-1")
        val viewModel = PaymentViewModel(PaymentRequest("order-1", card.toString(), "CARD"), PaymentServiceStub(), emptyMap())
        // Joining makes the payment body finish before outcome is read below.
        launch(block = CoroutineState(viewModel, null, 22) as suspend CoroutineScope.() -> Unit).join()
        println("Payment outcome: ${viewModel.outcome.value}")
        tracker.events.forEach { println("Analytics event: ${it.name} ${it.properties}") }
    }
}
