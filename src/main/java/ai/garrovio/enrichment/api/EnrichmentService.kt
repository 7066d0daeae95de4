package ai.garrovio.enrichment.api

import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse

/**
 * Sends enrichment and search requests to the providers; the caller of the module hands it in.
 */
interface EnrichmentService {
    /**
     * Suspends for one provider call. The returned status may ask to stop the remaining calls.
     */
    suspend fun request(request: EnrichmentRequest): EnrichmentResponse
}
