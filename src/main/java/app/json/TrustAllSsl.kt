/*
 * Supplies the SSLContext that HttpExecutor uses for its insecure client. Each call to
 * createTrustAllContext makes a fresh TLS context. It has no key managers, so no client
 * certificate is offered, and a single trust manager whose checks all return without throwing, so
 * every certificate chain is accepted.
 */
package app.json

import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

/** An [SSLContext] that accepts any certificate chain and hostname, for [HttpCall.insecure] calls. */
object TrustAllSsl {

    fun createTrustAllContext(): SSLContext {
        val context = SSLContext.getInstance("TLS")
        val trustAll = arrayOf<TrustManager>(TrustAllManager)
        context.init(null, trustAll, SecureRandom())
        return context
    }

    /**
     * Because this is an X509ExtendedTrustManager, the socket and engine overloads are the ones
     * called during handshakes. Leaving them empty means no hostname check is made either.
     */
    private object TrustAllManager : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        /**
         * An empty array means no certificate authorities are advertised to the peer.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
