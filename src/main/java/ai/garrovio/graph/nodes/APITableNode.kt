/*
 * A table node that keeps fullArrayPath, which defaults to the root "$"; each update puts a new
 * node in place through a GraphTransaction.
 */
package ai.garrovio.graph.nodes

import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.NodeId

/**
 * A table read from one API answer; its rows sit at the path of the answer's first array.
 */
class APITableNode(
    id: NodeId,
    targetType: FieldType = PrimitiveType.default,
    format: String? = null,
    lastRowUpdated: Int = 0,
    val fullArrayPath: JsonPathExpression = JsonPathExpression.root
) : DictionaryProvidingNode(id, targetType, format, lastRowUpdated) {

    /**
     * Keeps fullArrayPath when base updates rebuild the node.
     */
    override fun updated(targetType: FieldType, format: String?, lastRowUpdated: Int): DictionaryProvidingNode =
        APITableNode(id, targetType, format, lastRowUpdated, fullArrayPath)

    /**
     * Sets the type and array path together and raises lastRowUpdated by one.
     */
    fun setInferredTargetTypeAndPath(targetType: FieldType, fullArrayPath: JsonPathExpression): (GraphTransaction) -> Unit =
        { transaction ->
            transaction.updateNode(APITableNode(id, targetType, format, lastRowUpdated + 1, fullArrayPath))
        }
}
