/*
 * Drains queued row-processing jobs, keyed by node, one row per step. The alreadyRunning flag
 * blocks re-entry into the drain loop. Jobs are removed when they complete, throw or are stopped.
 */
package ai.garrovio.external.calls.scheduler

import ai.garrovio.external.calls.processors.row.RowsProcessingInstance
import ai.garrovio.types.identifiers.NodeId

object ApiCallsScheduler {
    fun stopApiRun(nodeId: NodeId) {
        val rowsProcessing = apiCalls.remove(nodeId)
        rowsProcessing?.stop()

        // Clearing the flag once the queue is empty also ends the loop in startApiCalls.
        if(apiCalls.isEmpty()) {
            alreadyRunning = false
        }
    }

    suspend fun startApiCalls() {
        if(alreadyRunning)
            return

        alreadyRunning = true
        while (apiCalls.isNotEmpty() && alreadyRunning) {
            makeApiCalls()
        }
        alreadyRunning = false
    }

    private suspend fun makeApiCalls() {
        // mutableMapOf keeps insertion order, so the oldest node's rows all run before the next
        // node starts.
        val rowsProcessing = apiCalls.entries.first().value
        try {
            rowsProcessing.executeNextRow()
        } catch (e: Exception) {
            // A row that throws ends its node's run and frees the scheduler, so later runs still start.
            alreadyRunning = false
            stopApiRun(rowsProcessing.nodeId)
            throw e
        }

        if(rowsProcessing.isComplete()) {
            stopApiRun(rowsProcessing.nodeId)
        }
    }

    fun addRowsProcessing(
        nodeId: NodeId,
        rowsProcessing: RowsProcessingInstance
    ) {
        // Re-adding a node replaces its job but keeps its original queue position.
        apiCalls[nodeId] = rowsProcessing
    }

    private val apiCalls: MutableMap<NodeId, RowsProcessingInstance> = mutableMapOf()
    private var alreadyRunning = false
}
