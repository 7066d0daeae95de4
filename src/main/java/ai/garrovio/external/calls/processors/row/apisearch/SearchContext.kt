/*
 * Holds the paging state for one search: the current page, the cursor, a running element count and
 * a stop flag. Paging continues only while that flag is set and the 500-call budget is not used
 * up.
 */
package ai.garrovio.external.calls.processors.row.apisearch

class SearchContext(
    var currentPageNumber: Int = 1
) {
    var cursor: String? = null
    private var shouldContinueFlag = true
    private var iterationsLeft = MAX_CALLS_PER_REQUEST

    var rowPaginationElements = 0

    fun shouldContinue(): Boolean =
        shouldContinueFlag && iterationsLeft > 0

    fun hasIterationsLeft(): Boolean =
        iterationsLeft > 0

    /**
     * The postfix decrement returns the count from before the call, so the first call returns 500
     * and leaves 499.
     */
    fun nextIteration(): Int =
        iterationsLeft--

    fun updatePagination(nextPage: Int, newCursor: String?) {
        currentPageNumber = nextPage
        cursor = newCursor
    }

    /**
     * Returns its argument unchanged after adding it to the running total.
     */
    fun addElements(elements: Int) = elements.also {
        rowPaginationElements += elements
    }

    fun forceStop() {
        shouldContinueFlag = false
    }

    fun setShouldContinue(value: Boolean) {
        shouldContinueFlag = value
    }

    private companion object {
        private const val MAX_CALLS_PER_REQUEST = 500
    }
}
