package ai.garrovio.enrichment.domain.provider.parameter

/**
 * How several values of one parameter are joined: an array as prefix, items split by separator,
 * suffix; spreading repeats a path parameter once per value.
 */
data class EnrichmentProviderQueryParameterBuildOptions(
    val separator: String = ",",
    val prefix: String = "",
    val suffix: String = "",
    val spreading: Boolean = false
)
