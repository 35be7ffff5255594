/*
 * Tests the payment body (case 22) through a view model against the payment service stub, with a
 * recording tracker registered before each test and the process-wide registry and flow values
 * cleared after it. The pay helper collects every outcome the view model records while the payment
 * runs. The tests check the encrypted card payment sent when the service answers paid, the
 * reported key-fetch failure and unpaid payment, and a paid pay-page payment that fills the pay
 * page context.
 */
package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    /**
     * The stub's flags choose its answers, and it records each payment sent and can decrypt what
     * was encrypted with its key.
     */
    private val service = PaymentServiceStub()
    private val tracker = RecordingEventTracker()
    private val card = JSONObject().put("cardNumber", "4111111111111111").put("cvv", "123").put("cardHolderName", "Ada Lovelace")
        .put("expiryMonth", "12").put("expiryYear", "2030").put("merchantUserId", "user-1").toString()

    @Before
    fun registerTracker() = Services.instance().register(EventTracker::class.java, tracker)

    @After
    fun reset() {
        // Services and FlowValues outlive each test, so null entries remove what this test left
        // behind.
        Services.instance().register(EventTracker::class.java, null)
        FlowValues.put("flowId", null)
    }

    /** Pays as a caller does and answers each outcome the view model was given. */
    private fun pay(viewModel: PaymentViewModel): List<ApiResponse?> = runBlocking {
        val outcomes = mutableListOf<ApiResponse?>()
        // Starting undispatched subscribes before the payment runs, and drop(1) skips the state
        // flow's initial null.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) { viewModel.outcome.drop(1).toList(outcomes) }
        launch(block = CoroutineState(viewModel, null, 22).asBlock()).join()
        // Lets the watcher take the last outcome before it is cancelled.
        yield()
        // A state flow never completes, so toList would not return without cancelling.
        watcher.cancel()
        outcomes
    }

    private fun events() = tracker.events.map { it.name }

    @Test
    fun paidCardPaymentSendsTheEncryptedCardDetails() {
        service.paid = true
        val outcomes = pay(PaymentViewModel(PaymentRequest("r1", card, "CARD"), service, emptyMap()))
        // single() requires exactly one payment call.
        val sent = service.payments.single()
        val payment = JSONObject(sent.payload)
        val details = payment.getJSONObject("cardDetails")
        assertEquals("CARD", sent.type)
        assertEquals("CARD", payment.getString("type"))
        assertEquals("3DS", payment.getString("authMode"))
        // Decrypting with the stub's key shows the card number and cvv were sent encrypted.
        assertEquals("4111111111111111", service.decrypt(details.getString("encryptedCardNumber")))
        assertEquals("123", service.decrypt(details.getString("encryptedCvv")))
        assertEquals(service.keyId, details.getLong("encryptionKeyId"))
        assertEquals("Ada Lovelace", details.getString("cardHolderName"))
        assertEquals("12/2030", details.getJSONObject("expiry").run { getString("month") + "/" + getString("year") })
        assertEquals("user-1", payment.getString("merchantUserId"))
        assertTrue(outcomes.single()!!.success)
        // A paid card payment records only the key-fetch start and success events.
        assertEquals(listOf("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_STARTED", "B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_SUCCESS"), events())
    }

    @Test
    fun failedKeyFetchAndUnpaidPaymentAreReported() {
        service.keyServiceUp = false
        val request = PaymentRequest("r2", card, "CARD")
        // With the key service down, the only outcome is the key-fetch response itself and no
        // payment is sent.
        assertEquals(listOf(service.fetchEncryptionKey(request)), pay(PaymentViewModel(request, service, emptyMap())))
        assertTrue(service.payments.isEmpty())
        assertEquals(listOf("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_STARTED", "B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_FAILED"), events())
        service.keyServiceUp = true
        val outcomes = pay(PaymentViewModel(request, service, emptyMap()))
        // The unpaid answer is a 402 whose body names the request id and the error.
        val declined = ApiResponse(false, JSONObject().put("requestId", "r2").put("error", "PAYMENT_REQUIRED").toString(), 402)
        assertEquals(listOf(declined), outcomes)
        val failed = tracker.events.last()
        assertEquals("B2B_PG_API_CALL_FAILED", failed.name)
        // The failure event carries the response code as text and the response body.
        assertEquals(mapOf("responseCode" to "402", "error" to declined.body), failed.properties)
    }

    @Test
    fun paidPayPagePaymentUpdatesThePayPageContext() {
        service.paid = true
        FlowValues.put("flowId", "flow-9")
        // A pay-page request with an empty JSON payload; the mapping id comes from the view
        // model's flow values.
        val viewModel = PaymentViewModel(PaymentRequest("r3", "{}", "PAY_PAGE"), service, mapOf("mappingId" to "map-1"))
        val outcomes = pay(viewModel)
        assertEquals("map-1", JSONObject(viewModel.payPageContext.contextJson!!).getString("mappingId"))
        // The flow id is taken from FlowValues.
        assertEquals("flow-9", viewModel.payPageContext.flowId)
        assertTrue(outcomes.single()!!.success)
        // Only the key-fetch start event is recorded for a pay-page payment.
        assertEquals(listOf("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_STARTED"), events())
    }
}
