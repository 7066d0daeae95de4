/*
 * Tests how TypeGuesserState narrows a field type as string values are fed to it one by one, and
 * how intersectTypes combines a candidate type with a requested one.
 */
package ai.garrovio.inference

import ai.garrovio.inference.json.intersectTypes
import ai.garrovio.inference.probes.TypeGuesserState
import ai.garrovio.inference.probes.TypeProbe
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType.BOOLEAN
import ai.garrovio.types.graph.expression.PrimitiveType.NUMBER
import ai.garrovio.types.graph.expression.PrimitiveType.TEXT
import ai.garrovio.types.graph.field.element.FieldElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TypeInferenceTest {
    /**
     * The helper feeds the values to probes in order and returns the state's current probe.
     */
    private fun probe(vararg values: String) = TypeGuesserState().apply { values.forEach(::probes) }.currentProbe()

    @Test
    fun `the guesser keeps the type every value shares`() {
        // When every value is blank, there is no probe at all.
        assertNull(probe(" ", ""))
        // Blank values are skipped, so "12" and "3.5" together still give NUMBER.
        assertEquals(TypeProbe(NUMBER, null), probe("12", "", "3.5"))
        assertEquals(TypeProbe(BOOLEAN, null), probe("true", "false"))
        // A single value that is not a number widens the type to TEXT.
        assertEquals(TypeProbe(TEXT, null), probe("12", "twelve"))
        // Dates in one shared format keep TEXT and add that format pattern; a value that is not a
        // date drops the pattern.
        assertEquals(TypeProbe(TEXT, "yyyy-MM-dd"), probe("2026-01-31", "2025-12-01"))
        assertEquals(TypeProbe(TEXT, null), probe("2026-01-31", "soon"))
        // A JSON object becomes an ObjectType with its fields in source order, and [1,2] becomes
        // ArrayType(NUMBER).
        assertEquals(
            TypeProbe(ObjectType(listOf(FieldElement("name", TEXT), FieldElement("tags", ArrayType(NUMBER)), FieldElement("open", BOOLEAN))), null),
            probe("""{"name":"Acme","tags":[1,2],"open":true}""")
        )
    }

    @Test
    fun `a candidate type replaces only the default or an equal requested type`() {
        // A null requested type gives null.
        assertNull(intersectTypes(NUMBER, null, allowAbsorbTypeToTargetType = true))
        // Without absorbing, TEXT with NUMBER gives NUMBER, equal types give that type, and NUMBER
        // with BOOLEAN gives null; with absorbing, NUMBER with BOOLEAN gives NUMBER.
        assertEquals(NUMBER, intersectTypes(TEXT, NUMBER, allowAbsorbTypeToTargetType = false))
        assertEquals(BOOLEAN, intersectTypes(BOOLEAN, BOOLEAN, allowAbsorbTypeToTargetType = false))
        assertEquals(NUMBER, intersectTypes(NUMBER, BOOLEAN, allowAbsorbTypeToTargetType = true))
        assertNull(intersectTypes(NUMBER, BOOLEAN, allowAbsorbTypeToTargetType = false))
    }
}
