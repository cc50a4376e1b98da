// Stand-in for the statistics service on this machine: GET answers the config it is given,
// POST keeps the request body in received.
package stats

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StatsServer(config: String) {
  val received = CopyOnWriteArrayList<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val post = exchange.requestMethod == "POST"
      if (post) received += exchange.requestBody.readAllBytes().decodeToString()
      val answer = if (post) ByteArray(0) else config.toByteArray()
      exchange.sendResponseHeaders(200, answer.size.toLong())
      exchange.responseBody.use { it.write(answer) }
    }
    server.start()
  }

  fun stop() = server.stop(0)
}
