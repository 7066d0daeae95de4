package ai.garrovio.external.calls.processors.row

/**
 * Processes a single source row into a [RowProcessingResult].
 */
interface RowProcessor {
    /**
     * Takes a single source row; returns stopApiCalls to signal that further API calls should
     * halt.
     */
    suspend fun processRow(
        rowIndex: Int,
        sourceRow: List<Any?>,
        totalRequests: Int
    ): RowProcessingResult
}
