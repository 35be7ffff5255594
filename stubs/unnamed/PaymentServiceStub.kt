// Stand-in for the payment service, a billing service that is not rebuilt here. It hands out a real RSA key
// that it generates and answers every payment unpaid, unless a test's own call has set `paid`.
package unnamed

import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher
import org.json.JSONObject

class PaymentServiceStub : PaymentApi {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val keyId = keys.public.encoded.contentHashCode().toLong() and 0xffffffffL
    var paid = false
    var keyServiceUp = true
    val payments = mutableListOf<PaymentRequest>()

    override fun fetchEncryptionKey(request: PaymentRequest): ApiResponse = if (keyServiceUp) {
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        ApiResponse(true, JSONObject().put("encryptionKey", key).put("keyId", keyId).toString(), 200)
    } else {
        ApiResponse(false, JSONObject().put("error", "KEY_SERVICE_UNAVAILABLE").toString(), 503)
    }

    override fun pay(request: PaymentRequest): ApiResponse {
        payments += request
        val answer = JSONObject().put("requestId", request.requestId)
        return if (paid) {
            ApiResponse(true, answer.put("state", "COMPLETED").toString(), 200)
        } else {
            ApiResponse(false, answer.put("error", "PAYMENT_REQUIRED").toString(), 402)
        }
    }

    /** Turns what CommonUtils.encrypt made with this service's key back into text. */
    fun decrypt(text: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        return String(cipher.doFinal(Base64.getDecoder().decode(text)))
    }
}
