package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.tracing.spannedScope

/**
 * Each call computes the result for fusKind inside a "bundledMetadata" tracing span.
 */
internal class BundledMetadata(private val fusKind: FusApiKind) {
  suspend operator fun invoke(): String = spannedScope("bundledMetadata") {
    bundledMetadataBlock(fusKind)
  }
}
