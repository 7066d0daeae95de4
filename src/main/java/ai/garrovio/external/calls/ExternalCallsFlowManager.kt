/*
 * Declares the hooks ExternalNodeApiCallsExecutor uses to read a node's stored dictionary, write
 * dictionary and graph changes into flow memory, and report when API calls start and finish.
 */
package ai.garrovio.external.calls

import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.identifiers.NodeId

interface ExternalCallsFlowManager {

    fun findDictionaryById(nodeId: NodeId): NodeDictionary
    fun currentNode(nodeId: NodeId): DictionaryProvidingNode?
    fun updateFlowMemoryWithGraph(
        description: String,
        graphChanges: ((GraphTransaction) -> Unit)?,
        memoryChanges: MemoryChangeSet
    )


    /**
     * A no-op by default, unlike onApiCallsFinish, which every implementer must supply.
     */
    fun onApiCallsStart(
        nodeId: NodeId,
        updateMode: UpdateMode
    ) {

    }

    fun onApiCallsFinish(
        nodeId: NodeId,
        dictionary: NodeDictionary
    )
}
