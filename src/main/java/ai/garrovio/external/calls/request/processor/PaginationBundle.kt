/*
 * Immutable value grouping a pagination position, continuation flag and record counts.
 */
package ai.garrovio.external.calls.request.processor

data class PaginationBundle(
    val nextPage: Int,
    val runOneMoreTime: Boolean,
    val cursor: String?,
    val elements: Int,
    val totalRecords: Int
)
