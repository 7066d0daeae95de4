package ai.garrovio.enrichment.domain.provider.query

/**
 * The provider's limits for a query; a search reads at most maxRowsPerSearch rows.
 */
data class EnrichmentProviderQueryRateLimit(
    val maxRowsPerSearch: EnrichmentRateLimitValue = EnrichmentRateLimitValue(Int.MAX_VALUE)
)
