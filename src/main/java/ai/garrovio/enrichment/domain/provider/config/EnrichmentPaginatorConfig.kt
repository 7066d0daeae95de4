package ai.garrovio.enrichment.domain.provider.config

import ai.garrovio.expressions.parser.domain.json.JsonPathExpression

/**
 * Where a provider's answer holds its paging values; a null path is not read.
 */
data class EnrichmentPaginatorConfig(
    val totalPagesPath: JsonPathExpression? = null,
    val currentPagePath: JsonPathExpression? = null,
    val cursorPath: JsonPathExpression? = null,
    val totalRecordsPath: JsonPathExpression? = null
)
