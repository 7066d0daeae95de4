/*
 * Runs external calls over a list of input rows one row at a time and feeds each result into type
 * inference, the node's dictionary and the shared flow memory. executeNextRow takes the next row
 * by an atomic index and runs it through the RowProcessor. A RowFlowProcessor yields a stream of
 * results; any other processor yields one. Each result goes to handleProcessingResult, which
 * probes output values into a TypeGuesserState kept across rows, builds a graph update for the
 * current node, and folds the entries into the last dictionary. It then writes graph and memory
 * changes in one call, stores the result and notifies onRowUpdated. The dictionary in _lastResult
 * is the state carried between rows, and stop hands it back to the flow manager.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.expressions.parser.domain.json.jsonpath.firstArray
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.external.calls.ExternalCallsFlowManager
import ai.garrovio.external.calls.processors.row.types.ExternalCallRowUpdated
import ai.garrovio.external.calls.processors.row.types.UpdatedDictionaryResult
import ai.garrovio.external.calls.request.processor.ApiMetaBundle
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.flow.addNewEntryOrReplace
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.APITableNode
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.graph.nodes.dictionary.ProcessingRow
import ai.garrovio.inference.json.intersectTypes
import ai.garrovio.inference.probes.TypeGuesserState
import ai.garrovio.inference.probes.TypeProbe
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicInteger

/**
 * allRowsCount is the total number of received rows while inputData holds only the rows this
 * instance runs, so progress is reported as allRowsCount minus inputData.size plus the local
 * position.
 */
class RowsProcessingInstanceImpl(
    private val externalCallsFlowManager: ExternalCallsFlowManager,
    private val rowProcessor: RowProcessor,
    private val isSelectedRow: Boolean,
    private val inputData: List<ProcessingRow>,
    private val allRowsCount: Int,
    override val nodeId: NodeId,
    initialDictionary: NodeDictionary,
    private val onRowUpdated: suspend (ExternalCallRowUpdated) -> Unit = {}
) : RowsProcessingInstance {

    // Probes accumulate over every row handled by this instance, so the inferred type reflects all
    // output values seen so far, not just the current row.
    private val typeGuesser = TypeGuesserState()

    private val totalRequests = inputData.size
    // Points at the next inputData row to run; it is advanced before that row's results are
    // handled, so during handling it already points past the current row.
    private val currentProcessingIndex = AtomicInteger(0)

    // Starts with the initial dictionary and no stop request; each handled result replaces it, and
    // the next result builds on that dictionary.
    private var _lastResult = UpdatedDictionaryResult(initialDictionary, false)

    override suspend fun executeNextRow() {
        // Callers are expected to check isComplete first; calling past the end or after a stop
        // request throws.
        if (isComplete()) {
            throw IllegalStateException("Processing is complete, no next rows to execute")
        }

        // getAndIncrement reads and advances in one step, so the index moves on even if processing
        // this row later throws.
        val row = inputData[currentProcessingIndex.getAndIncrement()]

        // Every emitted result, partial or final, is handled in order, each one updating the
        // dictionary and firing onRowUpdated.
        if (rowProcessor is RowFlowProcessor) {
            rowProcessor.processRows(row.index, row.values, totalRequests).collect { result ->
                handleProcessingResult(result, row.index)
            }
        } else {
            val result = rowProcessor.processRow(row.index, row.values, totalRequests)
            handleProcessingResult(result, row.index)
        }
    }

    private suspend fun handleProcessingResult(
        processingResult: RowProcessingResult,
        rowIndex: Int
    ) {
        logger.info { "Processing external call result for row: $rowIndex, partial: ${processingResult.isPartial}" }

        val currentDictionary = _lastResult.dictionary
        val dictionaryEntries = processingResult.dictionaryEntries

        // Perform type inference and get type update builder
        val (inferredType, graphUpdateBuilder) = performTypeInference(dictionaryEntries, processingResult.meta)

        // Update dictionary and get dictionary memory change set
        val (updatedDictionary, memoryChangeSet) = updateNodeDictionary(
            newEntries = dictionaryEntries,
            currentDictionary = currentDictionary,
            inferredType = inferredType
        )

        // Apply graph update builder together with memory change set
        if (graphUpdateBuilder != null || memoryChangeSet.isNotEmpty()) {
            // Skipped when there is no graph builder and the mapping did not change, for example
            // when the result has no dictionary entries.
            updateFlowMemory(graphUpdateBuilder, memoryChangeSet, rowIndex)
        }

        val rowResult = createRowUpdateResult(processingResult, updatedDictionary)

        // Stored before the callback so a stop request in this result is already seen by
        // isComplete when the listener runs.
        _lastResult = rowResult.dictionaryResult
        onRowUpdated(rowResult)
    }

    override fun isComplete(): Boolean {
        // Example: with three input rows and no stop request, this turns true after the third
        // executeNextRow call moves the index to 3.
        return _lastResult.stopApiCalls || inputData.size <= currentProcessingIndex.get()
    }

    /**
     * Represents the result of type inference, including inferred type and update builder.
     */
    private data class TypeInferenceResult(
        val inferredType: FieldType,
        val graphUpdateBuilder: ((GraphTransaction) -> Unit)?
    )

    /**
     * Performs type inference and returns both the inferred type and update builder.
     */
    private fun performTypeInference(
        dictionaryEntries: List<DictionaryEntry>,
        meta: ApiMetaBundle?
    ): TypeInferenceResult {
        if (dictionaryEntries.isEmpty()) {
            // With no entries there is nothing to probe and no graph update; updateNodeDictionary
            // also returns early on empty entries.
            return TypeInferenceResult(PrimitiveType.default, null)
        }

        /**
         * If the flow manager returns no node, probing is skipped and entries are later formatted
         * with the default primitive type.
         */
        val currentNode = externalCallsFlowManager.currentNode(nodeId)
            ?: return TypeInferenceResult(PrimitiveType.default, null)

        // Process type probes
        dictionaryEntries.forEach { entry ->
            typeGuesser.probes(entry.outputValue)
        }

        /**
         * May be null when no probe could be formed, in which case the node's current target type
         * is used instead.
         */
        val commonProbe = typeGuesser.currentProbe()
        val targetType = currentNode.targetType

        // Handle type-specific logic based on node type
        return when (currentNode) {
            is APITableNode -> handleAPITableNodeInference(currentNode, commonProbe, targetType)
            else -> handleGenericNodeInference(currentNode, commonProbe, targetType, meta)
        }
    }

    /**
     * Handles type inference specifically for APITableNode, which requires JSON path calculation.
     */
    private fun handleAPITableNodeInference(
        node: APITableNode,
        commonProbe: TypeProbe?,
        targetType: FieldType
    ): TypeInferenceResult {
        // Unlike generic nodes, the probed type is taken as is without intersecting it with the
        // target type, and a graph builder is produced on every call.
        val inferredType = commonProbe?.type ?: targetType
        val jsonPath = calculateJsonPathForArrayType(inferredType)

        val graphBuilder = node.setInferredTargetTypeAndPath(
            targetType = inferredType,
            fullArrayPath = jsonPath
        )

        return TypeInferenceResult(inferredType, graphBuilder)
    }

    /**
     * Calculates JSON path expression for array types.
     */
    private fun calculateJsonPathForArrayType(returnType: FieldType): JsonPathExpression {
        // Types other than objects, and objects without any array, map to the root path.
        if (returnType !is ObjectType) return JsonPathExpression.root

        return firstArray(returnType)?.let { arrayType ->
            JsonPathExpression(arrayType.path)
        } ?: JsonPathExpression.root
    }

    /**
     * Handles type inference for generic nodes (non-APITableNode).
     */
    private fun handleGenericNodeInference(
        currentNode: DictionaryProvidingNode,
        commonProbe: TypeProbe?,
        targetType: FieldType,
        meta: ApiMetaBundle?
    ): TypeInferenceResult {
        // The format is compared below to decide whether the node's type specs need rewriting.
        val currentFormat = currentNode.format

        // Determine the best available type
        val inferredType = intersectTypes(
            requestedType = targetType,
            candidateType = commonProbe?.type,
            allowAbsorbTypeToTargetType = true
        ) ?: targetType

        // Prefer the probed format, fall back to the node's current format
        val inferredFormat = commonProbe?.format ?: currentFormat
        // Check if any type specs have changed
        val hasTypeSpecsChanged =
            inferredType != targetType ||
                    inferredFormat != currentFormat

        // Build appropriate update based on node type
        val graphBuilder = createNodeUpdateBuilder(
            currentNode = currentNode,
            meta = meta,
            typeSpecsChanged = hasTypeSpecsChanged,
            returnType = inferredType,
            returnFormat = inferredFormat,
        )

        return TypeInferenceResult(inferredType, graphBuilder)
    }

    /**
     * Creates the appropriate graph update builder based on node type.
     */
    private fun createNodeUpdateBuilder(
        currentNode: DictionaryProvidingNode,
        meta: ApiMetaBundle?,
        typeSpecsChanged: Boolean,
        returnType: FieldType,
        returnFormat: String?,
    ): (GraphTransaction) -> Unit {
        return when (currentNode) {
            is APISearchNode -> createAPISearchNodeUpdate(
                node = currentNode,
                meta = meta,
                typeSpecsChanged = typeSpecsChanged,
                returnType = returnType,
                returnFormat = returnFormat
            )

            else -> if (typeSpecsChanged) {
                // The node's builders return a function applied later inside a graph transaction,
                // not an immediate change.
                currentNode.setInferredType(returnType, returnFormat)
            } else {
                currentNode.increaseLastRowUpdated()
            }
        }
    }

    /**
     * Creates update builder specifically for APISearchNode.
     */
    private fun createAPISearchNodeUpdate(
        node: APISearchNode,
        meta: ApiMetaBundle?,
        typeSpecsChanged: Boolean,
        returnType: FieldType,
        returnFormat: String?,
    ): (GraphTransaction) -> Unit {
        // Null when the result carried no meta bundle; it is still passed on in both branches.
        val totalRecords = meta?.totalRecords

        return if (typeSpecsChanged) {
            node.setInferredTypeAndTotalRecords(
                returnType = returnType,
                returnFormat = returnFormat,
                totalRecords = totalRecords
            )
        } else {
            node.increaseLastRowUpdatedWithTotalRecords(totalRecords)
        }
    }

    /**
     * Represents the result of dictionary update.
     */
    private data class DictionaryUpdateResult(
        val updatedDictionary: NodeDictionary,
        val memoryChangeSet: MemoryChangeSet = MemoryChangeSet.empty
    )

    /**
     * Updates the node dictionary with conditional logic and returns memory changes if any.
     */
    private fun updateNodeDictionary(
        newEntries: List<DictionaryEntry>,
        currentDictionary: NodeDictionary,
        inferredType: FieldType
    ): DictionaryUpdateResult {
        if (newEntries.isEmpty()) {
            // Returns the current dictionary with an empty memory change set, so no memory update
            // is triggered.
            return DictionaryUpdateResult(currentDictionary)
        }

        val updatedMapping = buildUpdatedMapping(newEntries, currentDictionary, inferredType)

        /**
         * A new dictionary and change set are created only when the mapping really differs, so
         * repeated identical results cause no memory write.
         */
        return if (currentDictionary.differentMapping(updatedMapping)) {
            val newDictionary = currentDictionary.copy(mapping = updatedMapping)
            DictionaryUpdateResult(
                updatedDictionary = newDictionary,
                memoryChangeSet = MemoryChangeSet(newDictionary)
            )
        } else {
            DictionaryUpdateResult(currentDictionary)
        }
    }

    /**
     * Builds the updated mapping from new entries.
     */
    private fun buildUpdatedMapping(
        newEntries: List<DictionaryEntry>,
        currentDictionary: NodeDictionary,
        inferredType: FieldType
    ): Array<DictionaryEntry> = newEntries.fold(currentDictionary.mapping) { acc, newEntry ->
        val processedEntry = newEntry.copy(
            outputValue = newEntry.outputValue.asStringWithFieldType(inferredType)
        )
        // The fold starts from the existing mapping and re-renders each value as a string for the
        // inferred type. A null from addNewEntryOrReplace keeps the accumulator unchanged, so such
        // an entry is dropped.
        acc.addNewEntryOrReplace(processedEntry, isSelectedRow) ?: acc
    }

    /**
     * Updates the flow memory with changes to graph types and dictionary.
     */
    private fun updateFlowMemory(
        graphUpdateBuilder: ((GraphTransaction) -> Unit)?,
        memoryChangeSet: MemoryChangeSet,
        rowIndex: Int
    ) {
        val updateMessage = "Updating graph state while node processing $rowIndex-th row"
        // Graph and memory changes are passed in one call; either may be absent, as the caller
        // only requires one of them.
        externalCallsFlowManager.updateFlowMemoryWithGraph(
            description = updateMessage,
            graphChanges = graphUpdateBuilder,
            memoryChanges = memoryChangeSet
        )
    }

    /**
     * Creates the row update result.
     */
    private fun createRowUpdateResult(
        processingResult: RowProcessingResult,
        updatedDictionary: NodeDictionary
    ): ExternalCallRowUpdated {
        val dictionaryResult = UpdatedDictionaryResult(updatedDictionary, processingResult.stopApiCalls)

        val currentProcessingIndex = this.currentProcessingIndex.get()
        // A partial result leaves the row pending, so the already advanced index is stepped back.
        // Example: inputData indices 5, 6, 7 and allRowsCount 10, handling the first row. A
        // partial result gives rowIndex 0, next pending 5 and 7 processed. A final result gives
        // rowIndex 1, next pending 6 and 8 processed.
        val rowIndex = if (processingResult.isPartial) {
            currentProcessingIndex - 1
        } else currentProcessingIndex

        // Null once the last row is finished, meaning nothing is left pending.
        val nextRowIndex = inputData.getOrNull(rowIndex)?.index

        return ExternalCallRowUpdated(
            receivedRowsSize = allRowsCount,
            processedRowsCount = allRowsCount - totalRequests + rowIndex,
            nextPendingIndex = nextRowIndex,
            error = processingResult.error,
            dictionaryResult = dictionaryResult
        )
    }

    override fun stop() {
        // Hands over the latest dictionary without touching the row index, so isComplete is not
        // changed by stopping.
        externalCallsFlowManager.onApiCallsFinish(
            nodeId = nodeId,
            dictionary = _lastResult.dictionary
        )
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
