package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusParams
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.reportingEnabled
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.tracing.spannedScope
import fleet.util.async.resource
import fleet.util.async.withSupervisor
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val MAX_EVENTS_SENT: Int = 500 // events

private const val MAX_SENT_SIZE_BYTES: Int = 1_000_000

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
    // A missing reportingEnabled element is logged with a stack trace, not thrown; the check below
    // then treats it as disabled.
    if (coroutineContext[reportingEnabled] == null) {
      FusApiImpl.logger.error(Throwable()) {
        "Reporting is disabled. withFus() must be run within withReportingRestrictions()"
      }
    }
    if (coroutineContext[reportingEnabled]?.value == true) {
      // The generator is required only when reporting is enabled, where a null one throws.
      val dataProvider =
        fusDataProvider(
          httpClientProvider,
          anonymizedMachineIdGenerator = requireNotNull(anonymizedMachineIdGenerator),
          regionUrlMapper,
          version,
          fusStateFlows
        )
      // The data provider stays open while the machinery block and body run.
      dataProvider.use {
        withFusSendMachineryBlock(
          httpClientProvider,
          regionUrlMapper,
          version,
          cachesPath,
          fusStateFlows,
          body
        )
      }
    }
    else {
      // With reporting off or unset, body gets neither machinery nor data provider.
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

internal fun fusMachinery(
  httpClientProvider: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  version: String,
  cachesPath: Path,
  fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
  fusDataProvider: FusDataProvider,
  configs: ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions?>>
) = resource {body ->
  withSupervisor {
    fusMachineryBlock(
      cachesPath,
      version,
      httpClientProvider,
      fusStateFlows,
      body,
      fusDataProvider,
      configs,
      regionUrlMapper
    )
  }
}

internal fun isSendAllowed(
  loggingAllowed: Boolean?,
  config: EventLogConfigVersions?,
  fusParams: FusParams,
): Boolean {
  // Unknown (null) permission blocks sending, unlike isAllowedToWriteEvent.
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
  // Only an explicit false blocks writing; null permission, config or params allow it.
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
  // Testing mode enables every bucket.
  if (TracingConfigProperties.fusTestingMode) {
    return false
  }
  val releaseFilters = config.releaseFilters
  // Without release filters no bucket is disabled; an empty filter list disables every bucket.
  return if (releaseFilters == null) {
    false
  }
  else {
    // With ranges [0, 50) and [100, 128), bucket 49 is enabled and bucket 50 is disabled.
    releaseFilters.none { bucket < it.to && it.from <= bucket }
  }
}
