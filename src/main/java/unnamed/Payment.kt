/*
 * Models a payment request and its response, and calls the payment service through a hand-built
 * suspend lambda whose case index picks the key fetch or the payment. PaymentViewModel holds the
 * request, the service and the flow values, and records each result in a state flow through
 * onSuccess or onFailure. parseCardDetails turns the JSON payload into CardDetails, and
 * CommonUtils.encrypt RSA-encrypts single fields with a Base64 public key. FlowValues and Services
 * are process-wide concurrent maps for flow state and for services looked up by type, and
 * EventTracker with AnalyticsEvent carries analytics events. The suppressions allow subclassing
 * the internal SuspendLambda.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * payload is JSON text; parseCardDetails reads the card fields from it.
 */
data class PaymentRequest(val requestId: String, val payload: String, val type: String)

/**
 * code is an HTTP-style status; onSuccess always records 200.
 */
data class ApiResponse(val success: Boolean, val body: String?, val code: Int)

/** The payment service. */
interface PaymentApi {
    fun fetchEncryptionKey(request: PaymentRequest): ApiResponse

    fun pay(request: PaymentRequest): ApiResponse
}

/** The suspend lambda that calls the payment service: 1 fetches the encryption key, 0 pays. */
class PaymentCall(private val viewModel: PaymentViewModel, completion: Continuation<Any?>?, private val caseIndex: Int) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Copies the view model and case index into a new instance bound to completion; value is
     * ignored, because the call needs only the view model.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Any?> =
        PaymentCall(viewModel, completion as Continuation<Any?>, caseIndex)

    /**
     * Builds a fresh instance for continuation p2 and runs its body at once; p1 is discarded.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as PaymentCall).invokeSuspend(Result.success(Unit))

    /**
     * getOrThrow rethrows any failure handed in. The service call is synchronous, so the body
     * never suspends and answers the ApiResponse directly: case 1 fetches the key, and 0 or any
     * other index pays.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val api = viewModel.api
        return if (caseIndex == 1) api.fetchEncryptionKey(viewModel.request) else api.pay(viewModel.request)
    }
}

class PaymentViewModel(var request: PaymentRequest, val api: PaymentApi, val flowValues: Map<String, Any?>) {
    val payPageContext = PayPageContext()
    /**
     * Starts as null, and each onSuccess or onFailure replaces the value. A state flow skips a
     * value equal to the current one, so recording an equal ApiResponse twice notifies collectors
     * once.
     */
    val outcome = MutableStateFlow<ApiResponse?>(null)

    fun onSuccess(body: String?) {
        outcome.value = ApiResponse(true, body, 200)
    }

    fun onFailure(code: Int, body: String?) {
        outcome.value = ApiResponse(false, body, code)
    }

    companion object {
        /**
         * A missing key gives null for that field. Example: the payload "{}" gives CardDetails
         * whose card fields are all null, while the key and key id are still set. Text that is not
         * a JSON object throws JSONException.
         */
        fun parseCardDetails(payload: String, keyId: Long, encryptionKey: String): CardDetails {
            val json = JSONObject(payload)
            return CardDetails(
                json.optString("cardNumber", null), json.optString("cvv", null), json.optString("cardHolderName", null),
                json.optString("expiryMonth", null), json.optString("expiryYear", null), json.optString("merchantUserId", null),
                encryptionKey, keyId,
            )
        }
    }
}

class CardDetails(
    val number: String?,
    val cvv: String?,
    val holderName: String?,
    val expiryMonth: String?,
    val expiryYear: String?,
    val merchantUserId: String?,
    val encryptionKey: String?,
    val encryptionKeyId: Long?,
)

class PayPageContext {
    /**
     * Null until the pay page context is filled in; flowId starts empty rather than null.
     */
    var contextJson: String? = null
    var flowId: String = ""
}

object PayPageContextFetcher {
    /** Answers the pay page's mapping id from the flow values. */
    fun fetchMappingId(values: Map<String, Any?>, continuation: Continuation<*>): Any? = values["mappingId"]
}

object CommonUtils {
    fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")

    /** RSA/ECB/PKCS1Padding with the Base64 X.509 [publicKey]; answers Base64. */
    fun encrypt(text: String?, publicKey: String): String {
        // publicKey must be Base64 of an X.509-encoded RSA key; bad Base64 throws
        // IllegalArgumentException, and a bad key throws InvalidKeySpecException.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // A null text throws NullPointerException. The text is encoded as UTF-8, and PKCS#1
        // padding limits it to the key size minus 11 bytes (245 bytes for a 2048-bit key); longer
        // input throws IllegalBlockSizeException. The padding is random, so the same text encrypts
        // differently each time.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text!!.toByteArray()))
    }
}

/** Values of the current payment flow, shared by the process. A null value removes the key. */
object FlowValues {
    /**
     * ConcurrentHashMap rejects null values, which is why put removes the key instead of storing
     * null.
     */
    private val values = ConcurrentHashMap<String, Any>()

    fun get(key: String): Any? = values[key]

    fun put(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}

/** The process's services by type. Registering null removes one. */
class Services private constructor() {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    /**
     * An unregistered type throws IllegalStateException naming the class, instead of answering
     * null.
     */
    fun get(type: Class<*>): Any = services[type] ?: throw IllegalStateException("No service registered for ${type.name}")

    fun register(type: Class<*>, service: Any?) {
        if (service == null) services.remove(type) else services[type] = service
    }

    companion object {
        /**
         * The one registry for the whole process, created when the class is first loaded.
         */
        private val instance = Services()

        fun instance(): Services = instance
    }
}

/** Sends analytics events to the analytics backend. */
fun interface EventTracker {
    fun track(event: AnalyticsEvent)

    /**
     * A fun interface, so a lambda supplies track; each new event starts with no properties.
     */
    fun newEvent(name: String): AnalyticsEvent = AnalyticsEvent(name)
}

class AnalyticsEvent(val name: String) {
    /**
     * Insertion-ordered, so properties come out in the order they were put.
     */
    val properties = LinkedHashMap<String, Any?>()

    /**
     * The value comes before the key. Putting the same key again overwrites the value and keeps
     * its first position.
     */
    fun put(value: Any?, key: String) {
        properties[key] = value
    }
}
