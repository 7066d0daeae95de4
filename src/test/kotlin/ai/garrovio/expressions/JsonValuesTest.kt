/*
 * Checks three JSON helpers. The first reads values by JSON path into a requested type. The second
 * finds the path of the first array inside an object type. The third turns a value into the string
 * a dictionary stores, chosen by field type.
 */
package ai.garrovio.expressions

import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.expressions.parser.domain.json.jsonpath.ArrayTypePath
import ai.garrovio.expressions.parser.domain.json.jsonpath.firstArray
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.element.FieldElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.JsonPrimitive

class JsonValuesTest {
    /**
     * "total" is a JSON string and "staff" is a number, so typed reads of both kinds are covered.
     */
    private val json = """{"data":{"items":[{"full name":"Acme","staff":120}],"total":"7"}}"""

    @Test
    fun `a JSON path reads names, quoted names and indexes, and a missing step gives null`() {
        val utils = JsonPathExpressionUtils.default
        // A bracketed, quoted name is needed for a key that contains a space.
        assertEquals("Acme", utils.jsonValueWithType<String>(json, JsonPathExpression("$.data.items[0]['full name']")))
        assertEquals(120, utils.jsonValueWithType<Int>(json, JsonPathExpression("$['data'].items[0].staff")))
        // Asked for a JsonPrimitive, the quoted "7" comes back as a string primitive, not
        // converted.
        assertEquals(JsonPrimitive("7"), utils.jsonValueWithType(json, JsonPathExpression("$.data.total")))
        // Index 1 is past the one-element array, and the expected result is null rather than an
        // exception.
        assertNull(utils.jsonValueWithType<Int>(json, JsonPathExpression("$.data.items[1].staff")))
    }

    @Test
    fun `the first array is found depth first in field order`() {
        val type = ObjectType(
            listOf(
                FieldElement("name", PrimitiveType.TEXT),
                FieldElement("meta", ObjectType(listOf(FieldElement("pages", ArrayType(PrimitiveType.NUMBER))))),
                FieldElement("data", ArrayType(PrimitiveType.TEXT))
            )
        )
        // "meta.pages" wins over the later top-level "data" array because the search goes into
        // earlier fields first.
        assertEquals(ArrayTypePath("$.meta.pages"), firstArray(type))
        assertNull(firstArray(ObjectType(listOf(FieldElement("name", PrimitiveType.TEXT)))))
    }

    @Test
    fun `values become dictionary strings by their type`() {
        // null becomes an empty string.
        assertEquals("", null.asStringWithFieldType(PrimitiveType.TEXT))
        // For an object type, valid JSON is re-serialised compactly.
        assertEquals("""{"a":[1,2]}""", """{ "a": [1, 2] }""".asStringWithFieldType(ObjectType.empty))
        // Text that is not JSON is returned unchanged, even under an array type.
        assertEquals("not json", "not json".asStringWithFieldType(ArrayType(PrimitiveType.TEXT)))
        // Under a text type, JSON keeps its original spacing.
        assertEquals("""{ "a": 1 }""", """{ "a": 1 }""".asStringWithFieldType(PrimitiveType.TEXT))
        assertEquals("42", 42.asStringWithFieldType(PrimitiveType.NUMBER))
    }
}
