/*
 * Progress snapshot emitted per row update; counts are null when nothing was processed.
 */
package ai.garrovio.external.calls

import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.flows.BatchTaskProgressStatus

data class RowReceivedEvent(
    val total: Int?,
    val pendingIndex: Int?,
    val done: Int?,
    val error: CommonAppException?,
    val status: BatchTaskProgressStatus
)
