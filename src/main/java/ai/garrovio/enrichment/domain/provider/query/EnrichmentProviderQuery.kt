package ai.garrovio.enrichment.domain.provider.query

import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig
import ai.garrovio.enrichment.domain.provider.config.EnrichmentResponseMetaConfig
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId

/**
 * One query of an enrichment provider: its request template, its parameters, its own statuses,
 * paging and limits.
 */
data class EnrichmentProviderQuery(
    val id: EnrichmentProviderQueryId,
    val path: EnrichmentProviderQueryPath,
    val body: EnrichmentProviderQueryBody = EnrichmentProviderQueryBody(),
    val queryParameters: List<EnrichmentProviderQueryFilter> = emptyList(),
    val status: EnrichmentProviderQueryStatuses = EnrichmentProviderQueryStatuses(),
    val paginationConfig: EnrichmentPaginationConfig = EnrichmentPaginationConfig(),
    val responseMetaConfig: EnrichmentResponseMetaConfig = EnrichmentResponseMetaConfig(),
    val rateLimit: EnrichmentProviderQueryRateLimit = EnrichmentProviderQueryRateLimit(),
    private val rootPath: JsonPathExpression? = null
) {
    /**
     * Where the records sit in an answer; null when the query does not say.
     */
    fun rootPathExpression(): JsonPathExpression? = rootPath
}
