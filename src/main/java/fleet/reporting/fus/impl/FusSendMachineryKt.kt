package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.util.async.Consumed
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.async.withSupervisor

import io.ktor.client.HttpClient

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

fun withFusSendMachineryBody(httpClientProvider: suspend () -> HttpClient, regionUrlMapper: suspend (String) -> String, version: String, cachesPath: Path, fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>, body: suspend CoroutineScope.(FusSendMachinery, FusDataProvider) -> Unit): suspend CoroutineScope.(Pair<FusDataProvider, ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions>>>) -> Unit = { (fusDataProvider, configs) ->
    fusMachinery(httpClientProvider, regionUrlMapper, version, cachesPath, fusStateFlows, fusDataProvider, configs).use { fusMachinery ->
      body(fusMachinery, fusDataProvider)
    }
  }

internal fun fusMachinery(httpClientProvider: suspend () -> HttpClient,
                          regionUrlMapper: suspend (String) -> String,
                          version: String,
                          cachesPath: Path,
                          fusStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
                          fusDataProvider: FusDataProvider,
                          configs: ConcurrentHashMap<FusApiKind, StateFlow<EventLogConfigVersions>>): Resource<FusSendMachinery> {
  return resource { body ->
    withSupervisor { localScope: CoroutineScope ->
      val fusMachinery = FusSendMachineryImpl(
        httpClientProvider = httpClientProvider,
        intermediateDir = cachesPath.resolve("fus_data").resolve(version),
        isAllowedToWriteEvent = { fusApiKind ->
          isAllowedToWriteEvent(
            productIsAllowedToWriteEvent = fusStateFlows[fusApiKind]?.value,
            config = configs[fusApiKind]?.value,
            params = fusDataProvider.getParams(fusApiKind).let {
              // getParams is read without suspending, so parameters that have not resolved yet
              // reach the check as null instead of being awaited.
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

      // One coroutine per kind in fusStateFlows; kinds present only in configs get none.
      val job = fusStateFlows.map { (fusKind, loggingStateFlow) ->
        localScope.launch {
          fusKindLaunch(fusMachinery, fusKind, configs, loggingStateFlow, fusDataProvider, regionUrlMapper)
        }
      }
      localScope.launch {
        fusMachineryLaunch(fusMachinery )
      }
      // The launched coroutines run in localScope alongside body.
      body(fusMachinery)
    }
  }
}
