/*
 * Drives the machinery against a local StatsServer through withFus, then polls with waitFor until
 * the posts or the record file reach an expected state. Reporting permission comes from
 * ReportingEnabled in the context, and the write and send rules are checked directly.
 */
import com.jetbrains.fus.reporting.model.config.v4.*
import fleet.dock.connectors.fus.*
import fleet.reporting.fus.impl.*
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import stats.StatsServer

/**
 * The range 0 until 256 admits every bucket, and options becomes each record's options.
 */
private const val CONFIG = """{"releaseFilters":[{"from":0,"to":256}],"options":{"k":"v"}}"""

class FusSendMachineryTest {
  /**
   * Enables FUS, builds device ids as kind-version with version 1.0, and closes the client after
   * the run returns.
   */
  private suspend fun withFus(
    urlOf: (String) -> String,
    cachesPath: Path,
    body: suspend CoroutineScope.(FusSendMachinery?, FusDataProvider?) -> Unit,
  ) {
    val client = HttpClient(Java)
    val fusStateFlows = mapOf(FusApiKind.FUS to MutableStateFlow(true))
    withFusSendMachinery({ client }, { kind, version -> "$kind-$version" }, urlOf, "1.0", fusStateFlows, cachesPath, body)
    client.close()
  }

  /**
   * Polls every 10 ms; after 10 seconds withTimeout throws and fails the test.
   */
  private suspend fun waitFor(condition: () -> Boolean) = withTimeout(10_000) {
    while (!condition()) delay(10)
  }

  @Test
  fun withoutReportingBodyGetsNeitherPart() = runBlocking {
    val parts = mutableListOf<Any?>()
    // An explicit false and a missing ReportingEnabled both give the body null for both parts.
    for (context in listOf(ReportingEnabled(false), EmptyCoroutineContext)) {
      withContext(context) {
        withFus({ it }, Path.of("")) { machinery, provider -> parts.addAll(listOf(machinery, provider)) }
      }
    }
    assertEquals(listOf<Any?>(null, null, null, null), parts)
  }

  @Test
  fun writeAndSendRules() {
    // Ranges include from and exclude to, so bucket 50 misses both [0,50) and [100,128) and
    // writing is refused.
    val config = EventLogConfigVersions(listOf(ReleaseFilter(0, 50), ReleaseFilter(100, 128)), null)
    assertFalse(isAllowedToWriteEvent(false, null, null))
    assertTrue(isAllowedToWriteEvent(null, null, null))
    assertFalse(isAllowedToWriteEvent(true, config, FusParams("d", 50)))
    assertFalse(isSendAllowed(null, config, FusParams("d", 0)))
    assertFalse(isSendAllowed(true, null, FusParams("d", 0)))

    fun sends(filters: List<ReleaseFilter>?, bucket: Int) =
      isSendAllowed(true, EventLogConfigVersions(filters, null), FusParams("d", bucket))
    // Null filters admit any bucket, an empty list admits none, and 128 falls just outside
    // [100,128).
    assertTrue(sends(null, 7))
    assertFalse(sends(emptyList(), 7))
    assertTrue(sends(config.releaseFilters, 100))
    assertFalse(sends(config.releaseFilters, 128))
    // Testing mode lets an empty filter list send; the finally block clears the property for later
    // tests.
    System.setProperty("fus.testing.mode", "true")
    try {
      assertTrue(sends(emptyList(), 7))
    }
    finally {
      System.clearProperty("fus.testing.mode")
    }
  }

  @Test
  fun recordsOutliveARunAndAreSentInBatches() = runBlocking(ReportingEnabled(true)) {
    val server = StatsServer(CONFIG)
    // The port is released again, so sends to it are refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    val caches = Files.createTempDirectory("fus")
    val file = caches.resolve("fus_data/1.0/FUS.log")
    var sendAttempts = 0
    // The config loads, but the send requests can't reach the service.
    val unreachable = { path: String -> if (path.endsWith("send")) "http://127.0.0.1:$closedPort/$path".also { sendAttempts++ } else "${server.url}/$path" }
    withFus(unreachable, caches) { machinery, _ ->
      machinery!!.writeEvent(FusApiKind.FUS, "e")
      // The first event costs one failed send, and the 500 writes after it cause a second attempt.
      waitFor { sendAttempts == 1 }
      // The failed request keeps its record, and the next change is tried again.
      repeat(500) { machinery.writeEvent(FusApiKind.FUS, "e$it") }
      waitFor { sendAttempts == 2 }
    }
    withFus({ "${server.url}/$it" }, caches) { _, _ ->
      waitFor { Files.readAllLines(file).isEmpty() }
    }
    server.stop()
    // The 501 kept records arrive as a batch of 500, then a batch of 1.
    assertEquals(listOf(500, 1), server.received.map { it.split("\"event\"").size - 1 })
  }

  @Test
  fun dataProviderGivesParamsAndTheLoadedConfig() = runBlocking(ReportingEnabled(true)) {
    val server = StatsServer(CONFIG)
    withFus({ "${server.url}/$it" }, Files.createTempDirectory("fus")) { machinery, provider ->
      assertEquals(FusParams("FUS-1.0", Math.floorMod("FUS-1.0".hashCode(), 256)), provider!!.getParams(FusApiKind.FUS).await())
      machinery!!.writeEvent(FusApiKind.FUS, "first")
      waitFor { server.received.size == 1 }
      machinery.writeEvent(FusApiKind.FUS, "second")
      waitFor { server.received.size == 2 }
    }
    server.stop()
    // Only second is posted the second time, so the record already sent has left the file.
    assertEquals("""{"device":"FUS-1.0","records":[{"event":"second","options":{"k":"v"}}]}""", server.received[1])
  }

  @Test
  fun bundledMetadataIsTheKindsResource() = runBlocking {
    assertEquals("{}\n", BundledMetadata(FusApiKind.FUS)())
  }
}
