package ai.garrovio.graph

import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.identifiers.NodeId

/**
 * One change to the flow's nodes; node builders put their updated node through it.
 */
class GraphTransaction(private val nodes: MutableMap<NodeId, DictionaryProvidingNode>) {
    /**
     * Puts the node in place of the node with the same id.
     */
    fun updateNode(node: DictionaryProvidingNode) {
        // The map is keyed by id, so an unknown id adds a node instead of failing.
        nodes[node.id] = node
    }
}
