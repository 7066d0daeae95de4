/*
 * Outcome of a pagination step; empty() reports Int.MAX_VALUE as the total, zero elements added
 * and no page change.
 */
package ai.garrovio.external.calls.processors.row.apisearch

/**
 * Result of processing pagination logic.
 */
data class PaginationResult(
    val totalRecords: Int,
    val elementsAdded: Int,
    val pageChanged: Boolean
) {
    companion object {
        fun empty(): PaginationResult = PaginationResult(Int.MAX_VALUE, 0, false)
    }
}
