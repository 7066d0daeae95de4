/*
 * Reports one row update: row counts, the next pending index, an optional error and the dictionary
 * result.
 */
package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.types.api.exceptions.CommonAppException

data class ExternalCallRowUpdated(
    val receivedRowsSize: Int,
    val processedRowsCount: Int,
    val nextPendingIndex: Int?,
    val error: CommonAppException?,
    val dictionaryResult: UpdatedDictionaryResult
)
