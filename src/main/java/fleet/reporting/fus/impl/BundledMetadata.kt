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

// The kind's metadata bundled with the library, the resource fus/<KIND>.json
private fun bundledMetadataBlock(fusKind: FusApiKind): String =
  BundledMetadata::class.java.getResource("/fus/${fusKind.name}.json")!!.readText()
