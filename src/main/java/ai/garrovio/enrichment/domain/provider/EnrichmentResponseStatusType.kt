/*
 * The kinds of response status, each with its default status text.
 */
package ai.garrovio.enrichment.domain.provider

enum class EnrichmentResponseStatusType(val defaultText: String) {
    PROCESSED_SUCCESS("Processed"),
    EMPTY_INPUT("Empty input"),
    NOT_FOUND("Not found")
}
