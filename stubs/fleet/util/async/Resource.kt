// Stand-in for the maker's async utilities: a resource handed to a body, and a supervisor scope.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope

object Consumed

interface Resource<out T> {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R
}

fun <T> resource(producer: suspend CoroutineScope.(suspend CoroutineScope.(T) -> Consumed) -> Consumed): Resource<T> =
  object : Resource<T> {
    override suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R {
      var result: Any? = null
      coroutineScope { producer { result = body(it); Consumed } }
      @Suppress("UNCHECKED_CAST")
      return result as R
    }
  }

// Runs body in a supervisor scope and cancels what it launched once body returns.
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T =
  supervisorScope { body(this).also { coroutineContext.cancelChildren() } }
