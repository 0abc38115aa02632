// Stand-in for the theme catalogue's content server: serves the files of a folder
// (stubs/content) over HTTP on 127.0.0.1:8080, where the content_url setting points.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object ContentServer {
    fun start(root: File = File("stubs/content"), port: Int = 8080): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        return server
    }
}
