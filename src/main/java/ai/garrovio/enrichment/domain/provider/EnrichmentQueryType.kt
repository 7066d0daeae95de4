/*
 * Marks a provider request as either a single query or a search.
 */
package ai.garrovio.enrichment.domain.provider

enum class EnrichmentQueryType {
    QUERY,
    SEARCH
}
