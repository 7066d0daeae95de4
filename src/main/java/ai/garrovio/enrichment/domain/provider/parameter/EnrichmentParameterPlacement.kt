/*
 * Whether a query parameter is sent in the request path or body.
 */
package ai.garrovio.enrichment.domain.provider.parameter

enum class EnrichmentParameterPlacement {
    PATH,
    BODY
}
