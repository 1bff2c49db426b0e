/*
 * Stand-in for the library server https://library.example/ (apps.json, update.json, icons/, files/),
 * which can't be had here. It serves the files of a folder over HTTPS on 127.0.0.1:443 with the
 * self-signed certificate for library.example in stubs/library.p12, and 404 for what the folder
 * lacks. The JVM finds it through stubs/hosts and trusts it through that store (argLine in pom.xml).
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LibraryServer(private val root: File) {

    /** The paths asked for, in order. */
    val requested = CopyOnWriteArrayList<String>()

    /** Paths whose body breaks off halfway, as over a dropped connection. */
    val cut = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    fun start() {
        val password = "fytfiles".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/library.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            requested += exchange.requestURI.path
            val file = File(root, exchange.requestURI.path)
            if (file.isFile) {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes, 0, if (exchange.requestURI.path in cut) bytes.size / 2 else bytes.size) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
