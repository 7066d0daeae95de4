package ai.garrovio.enrichment.domain

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.provider.EnrichmentQueryType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId

/**
 * rows is the page size of a search; a query leaves it out.
 */
data class EnrichmentRequest(
    val requestId: String,
    val requesterId: String,
    val providerId: EnrichmentApiKeyId,
    val providerQueryId: EnrichmentProviderQueryId,
    val requestType: EnrichmentQueryType,
    val externalApiRequest: ExternalApiRequest,
    val totalRequests: Int,
    val rows: Int? = null
)
