package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter

/**
 * Configuration specific to the API search processor type.
 *
 * Contains all settings required to execute search-style enrichment API calls,
 * including the external API endpoint configuration.
 *
 * @property externalApiRequest API endpoint configuration for making HTTP calls
 * @property key API key for authenticating with the external service
 */
data class ApiSearchRowProcessorConfig(
    override val enrichmentProviderQuery: EnrichmentProviderQuery,
    override val queryParameters: List<DeclaredEnrichmentQueryParameter>,
    val externalApiRequest: ExternalApiRequest,
    val key: EnrichmentApiKeyDescriptor,
    val maxRowsPerSearch: Int,
) : EnrichmentProcessorConfig
