package fleet.dock.connectors.fus

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred

enum class FusApiKind { FUS }

data class FusParams(val deviceId: String, val bucket: Int)

fun interface FusDataProvider {
  fun getParams(fusApiKind: FusApiKind): Deferred<FusParams>
}

interface FusSendMachinery {
  fun writeEvent(fusApiKind: FusApiKind, event: String)
}

// The user's permission to report; the caller puts it into the coroutine context.
class ReportingEnabled(val value: Boolean) : AbstractCoroutineContextElement(reportingEnabled)

object reportingEnabled : CoroutineContext.Key<ReportingEnabled>
