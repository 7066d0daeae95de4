package ai.garrovio.enrichment.domain.provider

/**
 * stopApiCall asks for the remaining calls of the run to stop.
 */
data class EnrichmentResponseStatus(
    val type: EnrichmentResponseStatusType,
    val text: String = type.defaultText,
    val stopApiCall: Boolean = false
) {
    companion object {
        /**
         * Has the type's default text and does not ask to stop calls.
         */
        val defaultEmptyInput = EnrichmentResponseStatus(EnrichmentResponseStatusType.EMPTY_INPUT)
    }
}
