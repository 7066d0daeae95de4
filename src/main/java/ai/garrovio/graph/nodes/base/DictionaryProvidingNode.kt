package ai.garrovio.graph.nodes.base

import ai.garrovio.graph.GraphTransaction
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.NodeId

/**
 * A node whose values come from a dictionary of call answers (AI, enrichment or external API
 * column). Updates build a new node and put it in place through a [GraphTransaction].
 */
open class DictionaryProvidingNode(
    val id: NodeId,
    val targetType: FieldType = PrimitiveType.default,
    val format: String? = null,
    val lastRowUpdated: Int = 0
) {
    /**
     * The same node with other type specs and row count; subclasses keep their own fields.
     */
    protected open fun updated(targetType: FieldType, format: String?, lastRowUpdated: Int): DictionaryProvidingNode =
        DictionaryProvidingNode(id, targetType, format, lastRowUpdated)

    /**
     * The lambda builds from this instance, not the node currently in the transaction. Applied
     * after another update, it overwrites that update: both starting from lastRowUpdated 3 give 4.
     */
    fun setInferredType(type: FieldType, format: String?): (GraphTransaction) -> Unit = { transaction ->
        transaction.updateNode(updated(type, format, lastRowUpdated + 1))
    }

    /**
     * Type and format stay; only the row count rises by one.
     */
    fun increaseLastRowUpdated(): (GraphTransaction) -> Unit = { transaction ->
        transaction.updateNode(updated(targetType, format, lastRowUpdated + 1))
    }
}
