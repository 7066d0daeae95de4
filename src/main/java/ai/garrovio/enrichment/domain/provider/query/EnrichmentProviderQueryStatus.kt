package ai.garrovio.enrichment.domain.provider.query

import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType

/**
 * The query's own text for a status; null leaves the status's default text.
 */
data class EnrichmentProviderQueryStatus(
    val status: EnrichmentResponseStatusType,
    val message: String? = null
)
