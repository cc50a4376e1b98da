/*
 * Buffers FUS event records on disk and posts them to a remote endpoint, but only when the
 * coroutine context enables reporting; otherwise body gets nulls. Two nested resources back it:
 * first each kind's remote config and device params start loading in the background, then a
 * FusSendMachineryImpl is built over them. A single appender coroutine writes queued records to
 * per-kind files under cachesPath/fus_data/<version>, and one sender coroutine per kind posts
 * those files in batches. Both sides share the machinery's mutex and its written counter: each
 * append bumps the counter, which makes the senders check again.
 */
package fleet.reporting.fus.impl

import com.google.gson.Gson
import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusParams
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.reportingEnabled
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.tracing.spannedScope
import fleet.util.async.Consumed
import fleet.util.async.resource
import fleet.util.async.withSupervisor
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Caps the records in one POST; together with MAX_SENT_SIZE_BYTES, a batch stops at whichever
 * limit is reached first.
 */
private const val MAX_EVENTS_SENT: Int = 500 // events

/**
 * Compared against the summed UTF-8 sizes of the records only, without the JSON wrapper and the
 * commas.
 */
private const val MAX_SENT_SIZE_BYTES: Int = 1_000_000

/**
 * When reporting is enabled, anonymizedMachineIdGenerator must be non-null, or requireNotNull
 * throws before body runs.
 */
suspend fun withFusSendMachinery(
  httpClientProvider: suspend () -> HttpClient,
  anonymizedMachineIdGenerator: ((String, String) -> String)?,
  regionUrlMapper: suspend (String) -> String,
  version: String,
  fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
  cachesPath: Path,
  body: suspend CoroutineScope.(FusSendMachinery?, FusDataProvider?) -> Unit,
) {
  spannedScope("withFusSendMachinery") {
    // A missing element only logs an error with a stack trace; the next check then treats it as
    // disabled and body receives nulls.
    if (coroutineContext[reportingEnabled] == null) {
      FusApiImpl.logger.error(Throwable()) {
        "Reporting is disabled. withFus() must be run within withReportingRestrictions()"
      }
    }
    if (coroutineContext[reportingEnabled]?.value == true) {
      val dataProvider =
        fusDataProvider(
          httpClientProvider,
          anonymizedMachineIdGenerator = requireNotNull(anonymizedMachineIdGenerator),
          regionUrlMapper,
          version,
          fusStateFlows
        )
      dataProvider.use {
        withFusSendMachineryBody(
          httpClientProvider,
          regionUrlMapper,
          version,
          cachesPath,
          fusStateFlows,
          body
        )(this, it)
      }
    }
    else {
      body(null, null)
    }
  }
}

private fun fusDataProvider(
  httpClientProvider: suspend () -> HttpClient,
  anonymizedMachineIdGenerator: ((String, String) -> String),
  regionUrlMapper: suspend (String) -> String,
  version: String,
  fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>
) = resource { body ->
  withSupervisor {
    fusDataProviderBlock(
      fusStateFlows,
      body,
      httpClientProvider,
      regionUrlMapper,
      version,
      anonymizedMachineIdGenerator
    )
  }
}

private suspend fun CoroutineScope.fusDataProviderBlock(
  fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
  body: suspend CoroutineScope.(Pair<FusDataProvider, ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions?>>>) -> Consumed,
  httpClientProvider: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  version: String,
  anonymizedMachineIdGenerator: (String, String) -> String,
): Consumed {
  // Every kind gets its entry synchronously, before body runs, so the later getValue calls on
  // configs find a flow even while loading is pending.
  val configs = ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions?>>()
  val params = fusStateFlows.keys.associateWith { fusKind ->
    val config = MutableStateFlow<EventLogConfigVersions?>(null)
    configs[fusKind] = config
    launch {
      // A config that fails to load stays null.
      try {
        // A non-success status makes check throw, so it lands in the catch below like a network
        // error.
        val response = httpClientProvider().get(regionUrlMapper("${fusKind.name}/config/$version"))
        check(response.status.isSuccess()) { response.status }
        config.value = Gson().fromJson(response.bodyAsText(), EventLogConfigVersions::class.java)
      }
      catch (e: Exception) {
        // Cancellation is swallowed without a log; the coroutine ends either way.
        if (e !is CancellationException) FusApiImpl.logger.warn(e) { "Loading the $fusKind config failed" }
      }
    }
    async {
      val deviceId = anonymizedMachineIdGenerator(fusKind.name, version)
      // floorMod keeps the bucket in 0..255 even for a negative hash; for example, a hashCode of
      // -1 gives bucket 255.
      FusParams(deviceId, Math.floorMod(deviceId.hashCode(), 256))
    }
  }
  // The provider throws for a kind that is not a key of fusStateFlows, because it uses getValue.
  return body(FusDataProvider { params.getValue(it) } to configs)
}

/**
 * Returns a lambda shaped for fusDataProvider's body; it destructures the provider and configs
 * pair and runs body inside the machinery resource.
 */
fun withFusSendMachineryBody(
  httpClientProvider: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  version: String,
  cachesPath: Path,
  fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
  body: suspend CoroutineScope.(FusSendMachinery, FusDataProvider) -> Unit
): suspend CoroutineScope.(Pair<FusDataProvider, ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions?>>>) -> Unit = { (fusDataProvider, configs) ->
  fusMachinery(httpClientProvider, regionUrlMapper, version, cachesPath, fusStateFlows, fusDataProvider, configs).use { fusMachinery ->
    body(fusMachinery, fusDataProvider)
  }
}

internal fun fusMachinery(
  httpClientProvider: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  version: String,
  cachesPath: Path,
  fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
  fusDataProvider: FusDataProvider,
  configs: ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions?>>
) = resource { body ->
  withSupervisor { localScope: CoroutineScope ->
    val fusMachinery = FusSendMachineryImpl(
      httpClientProvider = httpClientProvider,
      intermediateDir = cachesPath.resolve("fus_data").resolve(version),
      isAllowedToWriteEvent = { fusApiKind ->
        isAllowedToWriteEvent(
          loggingAllowed = fusStateFlows[fusApiKind]?.value,
          config = configs[fusApiKind]?.value,
          fusParams = fusDataProvider.getParams(fusApiKind).let {
            // The params are read without suspending: if they are still being computed, null is
            // passed, and that lets events be written.
            if (it.isCompleted) {
              it.getCompleted()
            } else {
              null
            }
          },
        )
      },
      configVersion = { fusApiKind ->
        configs[fusApiKind]?.value?.options
      }
    )

    // One sender per kind plus one shared appender, all in the supervised local scope.
    fusStateFlows.forEach { (fusKind, loggingStateFlow) ->
      localScope.launch {
        fusKindLaunch(fusMachinery, fusKind, configs, loggingStateFlow, fusDataProvider, regionUrlMapper)
      }
    }
    localScope.launch {
      fusMachineryLaunch(fusMachinery)
    }
    body(fusMachinery)
  }
}

internal fun isSendAllowed(
  loggingAllowed: Boolean?,
  config: EventLogConfigVersions?,
  fusParams: FusParams,
): Boolean {
  // Sending is strict: a null or false permission, or a config that is not loaded yet, blocks it.
  if (loggingAllowed != true) {
    return false
  }
  if (config == null) {
    return false
  }
  return !isDisabledBucket(config, fusParams.bucket)
}

internal fun isAllowedToWriteEvent(
  loggingAllowed: Boolean?,
  config: EventLogConfigVersions?,
  fusParams: FusParams?,
): Boolean {
  // Writing is lenient: only an explicit false blocks it. While the config or params are unknown,
  // events are buffered on disk until sending can be decided.
  if (loggingAllowed == false) {
    return false
  }
  if (config != null && fusParams != null) {
    return !isDisabledBucket(config, fusParams.bucket)
  }
  return true
}

// A bucket is disabled when no release filter range [from, to) contains it
private fun isDisabledBucket(config: EventLogConfigVersions, bucket: Int): Boolean {
  // In testing mode, every bucket counts as enabled.
  if (TracingConfigProperties.fusTestingMode) {
    return false
  }
  val releaseFilters = config.releaseFilters
  return if (releaseFilters == null) {
    false
  }
  else {
    // For example, with filters [0,128), bucket 200 falls in no range and is disabled. Null
    // filters enable every bucket, but an empty list disables every bucket.
    releaseFilters.none { bucket < it.to && it.from <= bucket }
  }
}

// Appends each queued record to its kind's file.
private suspend fun fusMachineryLaunch(fusMachinery: FusSendMachineryImpl) {
  for ((fusKind, record) in fusMachinery.queue) {
    val file = fusMachinery.file(fusKind)
    // Each append happens under the mutex, so a sender never reads a half-written file.
    fusMachinery.mutex.withLock {
      Files.createDirectories(file.parent)
      Files.writeString(file, record + "\n", CREATE, APPEND)
    }
    // The counter is bumped after the lock is released; its change re-triggers the combine in
    // fusKindLaunch.
    fusMachinery.written.update { it + 1 }
  }
}

// Sends the kind's records whenever its permission, its config or the written records change.
private suspend fun fusKindLaunch(
  fusMachinery: FusSendMachineryImpl,
  fusKind: FusApiKind,
  configs: ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions?>>,
  loggingStateFlow: StateFlow<Boolean>,
  fusDataProvider: FusDataProvider,
  regionUrlMapper: suspend (String) -> String,
) {
  // Suspends until this kind's device params exist; no sending happens before then.
  val params = fusDataProvider.getParams(fusKind).await()
  // Emits whenever any of the three flows changes; the written value itself is ignored and only
  // serves as a trigger.
  combine(loggingStateFlow, configs.getValue(fusKind), fusMachinery.written) { allowed, config, _ ->
    isSendAllowed(allowed, config, params)
  }.collect { sendAllowed ->
    // Each sent batch leaves the file; after a failure the rest waits for the next change.
    if (sendAllowed) fusMachinery.mutex.withLock {
      val file = fusMachinery.file(fusKind)
      var records = if (Files.exists(file)) Files.readAllLines(file) else emptyList()
      while (records.isNotEmpty()) {
        var size = 0
        // A single record larger than MAX_SENT_SIZE_BYTES goes alone.
        val batch = records.take(MAX_EVENTS_SENT)
          .takeWhile { size += it.toByteArray().size; size <= MAX_SENT_SIZE_BYTES }
          .ifEmpty { records.take(1) }
        val failure = try {
          val status = fusMachinery.httpClientProvider().post(regionUrlMapper("${fusKind.name}/send")) {
            // Each line is embedded as-is as one element of the records JSON array; Gson quotes
            // the device id.
            setBody("{\"device\":${Gson().toJson(params.deviceId)},\"records\":[${batch.joinToString(",")}]}")
          }.status
          if (status.isSuccess()) null else status.toString()
        }
        catch (e: IOException) {
          e.toString()
        }
        if (failure != null) {
          FusApiImpl.logger.warn { "Sending $fusKind events failed: $failure" }
          // Leaves the lock with the unsent records still in the file; the next emission retries
          // them.
          return@withLock
        }
        records = records.drop(batch.size)
        // Rewrites the file with the remainder after every successful batch, so a later failure
        // resends only what has not been sent. Once everything is sent, an empty file remains.
        Files.write(file, records)
      }
    }
  }
}
