/*
 * A search node that keeps totalRecords beside the common fields. Each update returns a function
 * that puts a new APISearchNode, with lastRowUpdated one higher, through a GraphTransaction.
 */
package ai.garrovio.graph.nodes

import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.NodeId

/**
 * A search whose answers are records; it also keeps how many records the provider has in all.
 */
class APISearchNode(
    id: NodeId,
    targetType: FieldType = PrimitiveType.default,
    format: String? = null,
    lastRowUpdated: Int = 0,
    val totalRecords: Int? = null
) : DictionaryProvidingNode(id, targetType, format, lastRowUpdated) {

    /**
     * Keeps totalRecords when the base setInferredType or increaseLastRowUpdated rebuilds the
     * node.
     */
    override fun updated(targetType: FieldType, format: String?, lastRowUpdated: Int): DictionaryProvidingNode =
        APISearchNode(id, targetType, format, lastRowUpdated, totalRecords)

    /**
     * Sets the type, format and total in one new node; for example, lastRowUpdated 3 becomes 4.
     */
    fun setInferredTypeAndTotalRecords(returnType: FieldType, returnFormat: String?, totalRecords: Int?): (GraphTransaction) -> Unit =
        { transaction ->
            transaction.updateNode(APISearchNode(id, returnType, returnFormat, lastRowUpdated + 1, totalRecords))
        }

    /**
     * Keeps the type and format, and replaces totalRecords even with null.
     */
    fun increaseLastRowUpdatedWithTotalRecords(totalRecords: Int?): (GraphTransaction) -> Unit = { transaction ->
        transaction.updateNode(APISearchNode(id, targetType, format, lastRowUpdated + 1, totalRecords))
    }
}
