package ai.garrovio.enrichment.domain

import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus

/**
 * rawText is the provider's answer, response the text kept from it; payRuleId names the pay rule
 * of a paid call.
 */
data class EnrichmentResponse(
    val status: EnrichmentResponseStatus,
    val response: String? = null,
    val rawText: String? = null,
    val payRuleId: String? = null
)
