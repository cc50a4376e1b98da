/*
 * Runs withFusSendMachinery against a local StatsServer with reporting enabled and queues each
 * event. It waits until the server has received all of them, then prints the posts and shuts
 * everything down.
 */
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ReportingEnabled
import fleet.reporting.fus.impl.withFusSendMachinery
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import stats.StatsServer

// Writes one event per argument and prints what the statistics service received.
fun main(args: Array<String>) {
  // The range 0 until 256 admits every bucket, so every event passes the filter.
  val server = StatsServer("""{"releaseFilters":[{"from":0,"to":256}],"options":{"groups":"1"}}""")
  val client = HttpClient(Java)
  val events = args.ifEmpty { arrayOf("opened", "closed") }
  runBlocking(ReportingEnabled(true)) {
    withFusSendMachinery(
      { client },
      { kind, version -> "$kind-$version".hashCode().toString(16) },
      { "${server.url}/$it" },
      "1.0",
      mapOf(FusApiKind.FUS to MutableStateFlow(true)),
      Files.createTempDirectory("fus"),
    ) { machinery, _ ->
      events.forEach { machinery!!.writeEvent(FusApiKind.FUS, it) }
      // Counts occurrences of "event": because one post may carry several records, for example a
      // body with two records splits into three pieces.
      while (server.received.sumOf { it.split("\"event\":").size - 1 } < events.size) delay(50)
    }
  }
  server.received.forEach(::println)
  server.stop()
  client.close()
}
