package ai.garrovio.enrichment.domain.provider.config

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement

/**
 * How a provider pages: where the paging parameters go, their names, the first page and the
 * largest page.
 */
data class EnrichmentPaginationConfig(
    val placement: EnrichmentParameterPlacement = EnrichmentParameterPlacement.PATH,
    val pageStartIndex: Int = 1,
    val pagingSupported: Boolean = false,
    val maxPageSize: Int = Int.MAX_VALUE,
    val pageNumParamName: String = "page",
    val pageSizeParamName: String = "",
    val paginator: EnrichmentPaginatorConfig = EnrichmentPaginatorConfig()
)
