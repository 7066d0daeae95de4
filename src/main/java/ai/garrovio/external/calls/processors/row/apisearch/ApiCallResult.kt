package ai.garrovio.external.calls.processors.row.apisearch

import ai.garrovio.external.calls.request.processor.PaginationBundle

/**
 * Result of processing an API call.
 */
data class ApiCallResult(
    val pagination: PaginationBundle?,
    val shouldContinue: Boolean,
    val stopApiCall: Boolean
)
