/*
 * Holds the outcome of processing one source row: the dictionary entries produced, whether further
 * API calls should stop, an optional error, response metadata, partial-completion state and an
 * element count.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.external.calls.request.processor.ApiMetaBundle
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.types.api.exceptions.CommonAppException

data class RowProcessingResult(
    val dictionaryEntries: List<DictionaryEntry>,
    val stopApiCalls: Boolean,
    val error: CommonAppException?,
    val meta: ApiMetaBundle? = null,
    val partialDone: Boolean? = null,
    val totalElements: Int = 0
) {

    /**
     * Single-entry form: a null entry gives an empty list, and partialDone stays null, so
     * isPartial is false.
     */
    constructor(
        dictionaryEntry: DictionaryEntry?,
        stopApiCalls: Boolean,
        error: CommonAppException?,
        meta: ApiMetaBundle? = null,
        totalElements: Int = 0
    ) : this(
        dictionaryEntries = listOfNotNull(dictionaryEntry),
        stopApiCalls = stopApiCalls,
        error = error,
        meta = meta,
        totalElements = totalElements
    )

    val isPartial: Boolean get() = partialDone == true

    companion object {
        /**
         * Null maps to null, and a CommonAppException is returned as is; any other exception is
         * wrapped through createFromException.
         */
        fun getCommonAppException(e: Exception?): CommonAppException? = when (e) {
            null -> null
            is CommonAppException -> e
            else -> CommonAppException.createFromException(e)
        }
    }
}
