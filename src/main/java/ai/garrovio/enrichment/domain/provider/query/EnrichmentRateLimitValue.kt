/*
 * One numeric provider limit, such as the most rows per search.
 */
package ai.garrovio.enrichment.domain.provider.query

data class EnrichmentRateLimitValue(val limit: Int)
