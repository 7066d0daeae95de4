/*
 * Decides whether a query should be skipped for missing input, and returns either an empty-input
 * status or null to go ahead.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

val logger: KLogger = KotlinLogging.logger {}

fun handleEmptyStatus(enrichmentQuery: EnrichmentProviderQuery, currentParameters: EnrichmentApiParametersBundle): EnrichmentResponseStatus? {
    // Only required parameters are checked, against both path and body. With none required this is
    // true and the function returns null.
    val allRequiredParametersAreFilled = enrichmentQuery.queryParameters.filter { it.isRequired }.all {
        currentParameters.containsParameter(it.apiParameterName)
    }

    if (!allRequiredParametersAreFilled) {
        logger.info { "Enricher requests: input params is empty, return empty input status" }
        // Prefers the query's configured EMPTY_INPUT status and uses the status default text when
        // it has no message, otherwise the shared default.
        return enrichmentQuery.status.findByStatusType(EnrichmentResponseStatusType.EMPTY_INPUT)
            ?.let { EnrichmentResponseStatus(it.status, it.message ?: it.status.defaultText) }
            ?: EnrichmentResponseStatus.defaultEmptyInput
    }

    return null
}
