// Stand-in for the statistics service's config model, read from its config JSON with Gson.
package com.jetbrains.fus.reporting.model.config.v4

data class EventLogConfigVersions(val releaseFilters: List<ReleaseFilter>?, val options: Map<String, String>?)

data class ReleaseFilter(val from: Int, val to: Int)
