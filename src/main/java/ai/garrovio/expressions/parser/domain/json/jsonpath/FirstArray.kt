package ai.garrovio.expressions.parser.domain.json.jsonpath

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType

/**
 * The first array field, searched depth first in field order, or null when there is none.
 */
fun firstArray(type: ObjectType, parentPath: String = "$"): ArrayTypePath? {
    type.fields.forEach { field ->
        val path = "$parentPath.${field.name}"
        // A nested object is searched before later siblings, so {a:{x:[]}, b:[]} gives $.a.x.
        when (val fieldType = field.type) {
            is ArrayType -> return ArrayTypePath(path)
            is ObjectType -> firstArray(fieldType, path)?.let { return it }
            else -> Unit
        }
    }
    return null
}
