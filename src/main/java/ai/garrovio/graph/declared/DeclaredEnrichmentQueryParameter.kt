package ai.garrovio.graph.declared

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.types.graph.field.CompiledField

/**
 * How a node fills a query parameter: from a column, or by hand (isManual).
 */
data class DeclaredEnrichmentQueryParameter(
    val parameter: EnrichmentProviderQueryFilter,
    val column: CompiledField? = null,
    val isManual: Boolean = false
)
