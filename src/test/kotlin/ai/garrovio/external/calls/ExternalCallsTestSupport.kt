/*
 * Holds test helpers for the executor tests. runNode packs raw rows into DataForExternalCalls and
 * starts a fresh ExternalNodeApiCallsExecutor over the stub flow manager. It records every event
 * before passing it to the optional callback. finishedEntries and entry make stored dictionaries
 * easy to compare.
 */
package ai.garrovio.external.calls

import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.graph.nodes.dictionary.ProcessingRow
import ai.garrovio.stubs.InMemoryFlowManager
import ai.garrovio.types.api.external.AllAtOnce
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.flow.FlowCollector

val nameField = CompiledField("name", PrimitiveType.TEXT)
val domainField = CompiledField("domain", PrimitiveType.TEXT)
val industryField = CompiledField("industry", PrimitiveType.TEXT)

/**
 * Runs the node's rows through the executor as a caller would and returns the events it got.
 */
suspend fun InMemoryFlowManager.runNode(
    nodeId: NodeId,
    fields: List<CompiledField>,
    rows: List<List<Any?>>,
    processor: RowProcessor,
    updateMode: UpdateMode = AllAtOnce,
    emptyInputPresent: Boolean = false,
    onEvent: suspend (RowReceivedEvent) -> Unit = {}
): List<RowReceivedEvent> {
    val events = mutableListOf<RowReceivedEvent>()
    // Each call builds its own executor over the same flow manager, so tests can start runs from
    // inside another run's callback.
    ExternalNodeApiCallsExecutor(this).startExternalCallExecution(
        nodeId = nodeId,
        data = DataForExternalCalls(rows.mapIndexed(::ProcessingRow), rows.size, fields, emptyInputPresent),
        updateMode = updateMode,
        flow = FlowCollector { event -> events += event; onEvent(event) },
        rowProcessor = processor
    )
    // Returned only if the run ends without an exception from the callback.
    return events
}

/**
 * Throws if no finished dictionary was stored for the node. Statuses are dropped from the pairs.
 */
fun InMemoryFlowManager.finishedEntries(nodeId: NodeId): List<Pair<List<String>, String>> =
    finishedDictionaries.getValue(nodeId).mapping.map { it.inputs.toList() to it.outputValue }

/**
 * The status defaults to an empty string, which matches entries stored without one.
 */
fun entry(inputs: List<String>, output: String, status: String = "") = DictionaryEntry(inputs.toTypedArray(), output, status)
