// Stand-in for the maker's tracing: a span is a coroutine named after it.
package fleet.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T =
  withContext(CoroutineName(name), body)
