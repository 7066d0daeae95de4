/*
 * The query's own status texts, looked up by status type.
 */
package ai.garrovio.enrichment.domain.provider.query

import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType

data class EnrichmentProviderQueryStatuses(val statuses: List<EnrichmentProviderQueryStatus> = emptyList()) {
    /**
     * For a repeated type the first entry wins; null when absent.
     */
    fun findByStatusType(type: EnrichmentResponseStatusType): EnrichmentProviderQueryStatus? =
        statuses.firstOrNull { it.status == type }
}
