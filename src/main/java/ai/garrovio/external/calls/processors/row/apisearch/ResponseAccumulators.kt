/*
 * Collects responses, errors and metadata in insertion order. Readers take the latest response,
 * but the earliest error and the earliest metadata.
 */
package ai.garrovio.external.calls.processors.row.apisearch

import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.external.calls.request.processor.ApiMetaBundle

/**
 * Accumulates API responses, errors, and metadata.
 */
class ResponseAccumulators {
    val responses = mutableListOf<EnrichmentResponse>()
    val errors = mutableListOf<Exception>()
    val metaList = mutableListOf<ApiMetaBundle>()

    fun addResponse(response: EnrichmentResponse) = responses.add(response)
    fun addError(error: Exception) = errors.add(error)
    fun addMeta(meta: ApiMetaBundle) = metaList.add(meta)

    fun lastResponse() = responses.lastOrNull()
    fun anyError() = errors.firstOrNull()
    fun anyMeta() = metaList.firstOrNull()

    /**
     * Clears responses and errors only; metaList is kept, so anyMeta still returns the first
     * metadata added before the reset.
     */
    fun reset() {
        responses.clear()
        errors.clear()
    }
}
