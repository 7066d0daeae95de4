package ai.garrovio.enrichment.domain.provider.query

/**
 * The request path template, with `{name}` placeholders for path parameters.
 */
data class EnrichmentProviderQueryPath(val expression: String)
