/*
 * Starts a batch of external API calls for one node and relays their progress as RowReceivedEvent
 * values. startExternalCallExecution first builds the node's starting dictionary and writes it to
 * flow memory. It reuses the stored dictionary only for incremental update modes whose columns
 * match, and adds an all-empty input entry when needed. If no rows are selected it emits a single
 * FINISHED event. Otherwise it registers a RowsProcessingInstanceImpl with the shared scheduler,
 * notifies the flow manager and starts the scheduler, and each row update then becomes a PENDING,
 * FINISHED or REJECTED event.
 */
package ai.garrovio.external.calls

import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.external.calls.processors.row.RowsProcessingInstanceImpl
import ai.garrovio.external.calls.processors.row.types.ExternalCallRowUpdated
import ai.garrovio.external.calls.scheduler.ApiCallsScheduler
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.flow.addNewEntryOrReplace
import ai.garrovio.graph.flow.isNullOrEmpty
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.types.api.external.AllAtOnce
import ai.garrovio.types.api.external.AllEmptyRows
import ai.garrovio.types.api.external.NextEmptyRow
import ai.garrovio.types.api.external.NextSeveralRows
import ai.garrovio.types.api.external.PreviewRows
import ai.garrovio.types.api.external.SelectedRow
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.flows.BatchTaskProgressStatus
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.flow.FlowCollector

class ExternalNodeApiCallsExecutor(
    private val externalCallsFlowManager: ExternalCallsFlowManager
) {

    /**
     * Refers to the ApiCallsScheduler object itself, so every executor instance registers work
     * with, starts and stops the same scheduler.
     */
    private val apiCallsScheduler: ApiCallsScheduler = ApiCallsScheduler

    /**
     * Picks the starting dictionary from the update mode, then passes it through handleEmptyInput
     * so that the empty-input entry is added when the data contains an empty input.
     */
    private fun initDictionary(
        nodeId: NodeId,
        usedFields: List<CompiledField>,
        updateMode: UpdateMode,
        emptyInputPresent: Boolean
    ): NodeDictionary {
        val usedFieldsNames = usedFields.map { it.name }.toTypedArray()
        // PreviewRows and AllAtOnce always start with an empty mapping. The four incremental modes
        // may keep earlier results. Any other mode throws IllegalStateException.
        return when (updateMode) {
            is PreviewRows, is AllAtOnce -> {
                NodeDictionary(
                    nodeId = nodeId,
                    columns = usedFieldsNames,
                    mapping = emptyArray()
                )
            }

            is NextSeveralRows, is NextEmptyRow, is SelectedRow, is AllEmptyRows -> {
                // Reuse the stored dictionary only when it matches the current columns
                val dictionary = externalCallsFlowManager.findDictionaryById(nodeId).takeIf {
                    !it.isNullOrEmpty()
                } ?: NodeDictionary(
                    nodeId = nodeId,
                    columns = usedFieldsNames,
                    mapping = emptyArray()
                )
                // Example: with stored columns [a, b] and used fields [a, b], the mapping is kept.
                // With used fields [a, c], the old entries are discarded and a fresh empty
                // dictionary is built.
                if (!dictionary.isEmpty() && dictionary.columns.contentEquals(usedFieldsNames)) {
                    // The flag is set only when the stored mapping already holds the empty-input
                    // entry, so handleEmptyInput adds it to a dictionary stored without one.
                    dictionary.copy(mappingContainEmptyInputValue = dictionary.mapping.any { entry -> entry.inputs.all { it.isEmpty() } })
                } else {
                    NodeDictionary(
                        nodeId = nodeId,
                        columns = usedFieldsNames,
                        mapping = emptyArray()
                    )
                }
            }

            else -> error("Unsupported update mode: $updateMode")
        }.let {
            handleEmptyInput(
                emptyInputPresent,
                it,
                usedFieldsNames
            )
        }
    }

    /**
     * Returns the dictionary unchanged when the flag is already set or no empty input is present.
     * Otherwise it adds one entry whose inputs are all empty strings, one per column, e.g. ["",
     * "", ""] for three fields.
     */
    private fun handleEmptyInput(
        emptyInputPresent: Boolean,
        initDictionary: NodeDictionary,
        usedFieldsNames: Array<String>
    ) = if (initDictionary.mappingContainEmptyInputValue) {
        initDictionary
    } else {
        if (emptyInputPresent) {
            val entryWithEmptyValues = DictionaryEntry(
                inputs = Array(usedFieldsNames.size) { "" },
                outputValue = "",
                status = EnrichmentResponseStatus.defaultEmptyInput.text
            )
            // When addNewEntryOrReplace returns null, the dictionary is kept exactly as it was
            // rather than being given an empty mapping.
            val updatedMapping = initDictionary.mapping.addNewEntryOrReplace(
                entryWithEmptyValues,
                isDuplicated = false
            )
            if (updatedMapping != null) {
                initDictionary.copy(
                    mapping = updatedMapping
                )
            } else {
                initDictionary
            }
        } else {
            initDictionary
        }
    }

    /**
     * All counts are null because no rows were processed, so consumers can rely only on the
     * status.
     */
    private suspend fun sendFinishEventBecauseOfEmptyCalls(flow: FlowCollector<RowReceivedEvent>) {
        flow.emit(
            RowReceivedEvent(
                total = null,
                pendingIndex = null,
                done = null,
                error = null,
                status = BatchTaskProgressStatus.FINISHED
            )
        )

    }

    /**
     * The call returns once the scheduler has been started, and row events reach the flow later
     * through handleRowUpdated. initChangeSetBuilder lets the caller add its own graph edits to
     * the same "Init dictionary" memory update.
     */
    suspend fun startExternalCallExecution(
        nodeId: NodeId,
        data: DataForExternalCalls,
        updateMode: UpdateMode,
        flow: FlowCollector<RowReceivedEvent>,
        rowProcessor: RowProcessor,
        initChangeSetBuilder: (GraphTransaction) -> Unit = {}
    ) {
        // Destructures by the component order of DataForExternalCalls.
        val (selectedData, allRowsCount, usedFields) = data
        val initDictionary = initDictionary(
            nodeId,
            usedFields,
            updateMode,
            data.emptyInputPresent
        )

        // The dictionary is stored before the empty check, so even a run with no selected rows
        // leaves the reset or reused dictionary in flow memory.
        externalCallsFlowManager.updateFlowMemoryWithGraph(
            "Init dictionary",
            initChangeSetBuilder,
            MemoryChangeSet(dictionary = initDictionary)
        )

        if (selectedData.isEmpty()) {
            sendFinishEventBecauseOfEmptyCalls(flow)
            return
        }

        // The instance starts from the same dictionary that was just stored, and every row update
        // it reports is forwarded to the flow.
        val rowsProcessing = RowsProcessingInstanceImpl(
            externalCallsFlowManager = externalCallsFlowManager,
            rowProcessor = rowProcessor,
            isSelectedRow = updateMode is SelectedRow,
            inputData = selectedData,
            allRowsCount = allRowsCount,
            nodeId = nodeId,
            initialDictionary = initDictionary,
            onRowUpdated = { handleRowUpdated(it, flow) }
        )

        // Registration comes before startApiCalls so that the scheduler already holds this node's
        // rows when it starts.
        apiCallsScheduler.addRowsProcessing(nodeId, rowsProcessing)

        externalCallsFlowManager.onApiCallsStart(
            nodeId = nodeId,
            updateMode = updateMode
        )
        apiCallsScheduler.startApiCalls()
    }

    private suspend fun handleRowUpdated(
        externalCallRowUpdated: ExternalCallRowUpdated,
        flow: FlowCollector<RowReceivedEvent>
    ) {
        val error = externalCallRowUpdated.error
        // stopApiCalls marks the final update: it becomes REJECTED if an error came with it and
        // FINISHED otherwise. Every other update is PENDING, even if it carries an error.
        val status = if (externalCallRowUpdated.dictionaryResult.stopApiCalls) {
            if (error != null) {
                BatchTaskProgressStatus.REJECTED
            } else {
                BatchTaskProgressStatus.FINISHED
            }
        } else {
            BatchTaskProgressStatus.PENDING
        }
        val event = RowReceivedEvent(
            total = externalCallRowUpdated.receivedRowsSize,
            pendingIndex = externalCallRowUpdated.nextPendingIndex,
            done = externalCallRowUpdated.processedRowsCount,
            error = error,
            status = status
        )
        flow.emit(event)
    }

    /**
     * Acts through the shared scheduler by node id, so it affects that node's run whichever
     * executor started it.
     */
    fun stopApiCalls(nodeId: NodeId) {
        apiCallsScheduler.stopApiRun(nodeId)
    }
}
