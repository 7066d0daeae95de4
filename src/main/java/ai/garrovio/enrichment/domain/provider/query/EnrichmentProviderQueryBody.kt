package ai.garrovio.enrichment.domain.provider.query

import ai.garrovio.core.graph.node.api.enums.ContentType

/**
 * The request body template and its content type.
 */
data class EnrichmentProviderQueryBody(
    val text: String = "",
    val contentType: ContentType = ContentType.JSON
)
