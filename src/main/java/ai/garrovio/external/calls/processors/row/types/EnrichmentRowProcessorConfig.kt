/*
 * Bundles an enrichment provider query and its declared parameters with an output field type, API
 * key descriptor and external API info.
 */
package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.types.graph.expression.FieldType

/**
 * Implements EnrichmentProcessorConfig through the two overridden members.
 */
data class EnrichmentRowProcessorConfig(
    override val enrichmentProviderQuery: EnrichmentProviderQuery,
    override val queryParameters: List<DeclaredEnrichmentQueryParameter>,
    val outputFieldType: FieldType,
    val key: EnrichmentApiKeyDescriptor,
    val externalAPIInfo: DeclaredExternalAPIInfo,
) : EnrichmentProcessorConfig
