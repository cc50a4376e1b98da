/*
 * Queues events for the FUS machinery. writeEvent checks the permission for the kind, wraps the
 * event and that kind's config options as JSON, and puts the result on an unbounded channel. file
 * names the record file for each kind under intermediateDir.
 */
package fleet.reporting.fus.impl

import com.google.gson.Gson
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusSendMachinery
import io.ktor.client.HttpClient
import java.nio.file.Path
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class FusSendMachineryImpl(
  val httpClientProvider: suspend () -> HttpClient,
  private val intermediateDir: Path,
  private val isAllowedToWriteEvent: (FusApiKind) -> Boolean,
  private val configVersion: (FusApiKind) -> Map<String, String>?,
) : FusSendMachinery {
  val queue = Channel<Pair<FusApiKind, String>>(Channel.UNLIMITED)
  // Counts the records appended to the files by fusMachineryLaunch
  val written = MutableStateFlow(0)
  // Writing and sending one file never interleave
  val mutex = Mutex()

  fun file(fusApiKind: FusApiKind): Path = intermediateDir.resolve("${fusApiKind.name}.log")

  override fun writeEvent(fusApiKind: FusApiKind, event: String) {
    if (isAllowedToWriteEvent(fusApiKind)) {
      // On an unlimited channel trySend returns without suspending, so a plain non-suspending call
      // can write events.
      queue.trySend(fusApiKind to Gson().toJson(mapOf("event" to event, "options" to configVersion(fusApiKind))))
    }
  }
}
