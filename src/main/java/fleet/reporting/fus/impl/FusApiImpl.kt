/*
 * Holds the logger shared by the FUS implementation package.
 */
package fleet.reporting.fus.impl

import io.github.oshai.kotlinlogging.KotlinLogging

internal object FusApiImpl {
  val logger = KotlinLogging.logger {}
}
