/*
 * Result of one search API call: optional pagination, a rerun signal and a stop signal.
 */
package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.external.calls.request.processor.PaginationBundle

data class ApiSearchSingleApiCallBundle(
    val pagination: PaginationBundle?,
    val paginatedRunAgain: Boolean,
    val stopApiCall: Boolean,
)
