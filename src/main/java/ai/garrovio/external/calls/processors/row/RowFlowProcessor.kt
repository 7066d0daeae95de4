/*
 * Declares a handler returning a flow of results for one source row.
 */
package ai.garrovio.external.calls.processors.row

import kotlinx.coroutines.flow.Flow

interface RowFlowProcessor {
    suspend fun processRows(
        rowIndex: Int,
        sourceRow: List<Any?>,
        totalRequests: Int,
    ): Flow<RowProcessingResult>
}
