// Stand-in for the back end's flow store: keeps the flow's nodes and their dictionaries in memory.
package ai.garrovio.stubs

import ai.garrovio.external.calls.ExternalCallsFlowManager
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.identifiers.NodeId

class InMemoryFlowManager(nodes: List<DictionaryProvidingNode>) : ExternalCallsFlowManager {
    val nodes: MutableMap<NodeId, DictionaryProvidingNode> = nodes.associateBy { it.id }.toMutableMap()
    val dictionaries = mutableMapOf<NodeId, NodeDictionary>()
    val finishedDictionaries = mutableMapOf<NodeId, NodeDictionary>()

    /**
     * The node's stored dictionary, or an empty one with no columns.
     */
    override fun findDictionaryById(nodeId: NodeId): NodeDictionary =
        dictionaries[nodeId] ?: NodeDictionary(nodeId, emptyArray(), emptyArray())

    override fun currentNode(nodeId: NodeId): DictionaryProvidingNode? = nodes[nodeId]

    override fun updateFlowMemoryWithGraph(
        description: String,
        graphChanges: ((GraphTransaction) -> Unit)?,
        memoryChanges: MemoryChangeSet
    ) {
        graphChanges?.invoke(GraphTransaction(nodes))
        memoryChanges.dictionary?.let { dictionaries[it.nodeId] = it }
    }

    override fun onApiCallsFinish(nodeId: NodeId, dictionary: NodeDictionary) {
        finishedDictionaries[nodeId] = dictionary
    }
}
