/*
 * Tests how an AI column's settings become an AIRequestConfig. Manual fields take priority over a
 * prompted schema. A blank prompted schema asks for text. Column meta is turned into request
 * settings and into a node descriptor. Converting a field type to a JSON schema and back gives the
 * original type.
 */
package ai.garrovio.external.calls.converter

import ai.garrovio.core.graph.introspection.field.AIFieldDeclaration
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestJsonSchema
import ai.garrovio.gpt.domain.AIRequestSchema
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType.JSON_SCHEMA
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType.TEXT
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.graph.nodes.descriptors.AIPromptedSchemaDescriptor
import ai.garrovio.graph.nodes.descriptors.AIStructuredOutputDescriptor
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.element.FieldElement
import ai.garrovio.types.graph.field.element.convertFieldElementToJsonSchema
import ai.garrovio.types.graph.field.element.convertJsonSchemaToFieldType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

class RequestDescriptorConverterTest {
    /**
     * "employees" is declared as "integer" and there is no "required" list, so both normalisations
     * can be seen in the assertions.
     */
    private val companySchema = """{"type":"object","properties":{"name":{"type":"string"},"employees":{"type":"integer"}}}"""

    /**
     * The model, web search and temperature are fixed here, so each test varies only the
     * structured output.
     */
    private fun descriptor(manualFields: List<AIFieldDeclaration>, promptedSchema: AIPromptedSchemaDescriptor) = AINodeRequestConfigDescriptor(
        model = "model-a", webSearch = true, temperature = 0.2,
        structuredOutput = AIStructuredOutputDescriptor(manualFields, promptedSchema)
    )

    @Test
    fun `manual fields become a strict JSON schema request`() {
        // The prompted schema here has different fields and strict false, so the test shows it is
        // overridden.
        val config = descriptor(
            listOf(AIFieldDeclaration("name", PrimitiveType.TEXT), AIFieldDeclaration("employees", PrimitiveType.NUMBER)),
            AIPromptedSchemaDescriptor("ignored", "", companySchema, strict = false)
        ).convertRequestDescriptorToAIRequestConfig()

        assertEquals("model-a", config.model)
        assertEquals(true, config.webSearch)
        assertEquals(JSON_SCHEMA, config.structuredOutput.type)
        val schema = config.structuredOutput.schema!!
        // The schema comes from the manual fields: NUMBER is written as "number" and every field
        // is listed as required, in order.
        assertEquals(
            """{"type":"object","properties":{"name":{"type":"string"},"employees":{"type":"number"}},"required":["name","employees"]}""",
            schema.schema.schema.toString()
        )
        // Only the name is taken from the prompted schema, and strict is true even though the
        // prompt set false.
        assertEquals("ignored", schema.name)
        assertEquals(true, schema.strict)
    }

    @Test
    fun `a prompted schema is sent as written, a blank one asks for text under a generated name`() {
        val prompted = structuredOutputDescriptorToRequest(AIStructuredOutputDescriptor(emptyList(), AIPromptedSchemaDescriptor("company", "d", companySchema, strict = false)))
        assertEquals(JSON_SCHEMA, prompted.type)
        // With no manual fields, the prompted text is parsed and sent with its name, description
        // and strict flag unchanged.
        assertEquals(AIRequestSchema("company", "d", AIRequestJsonSchema(Json.parseToJsonElement(companySchema)), false), prompted.schema)

        val blank = structuredOutputDescriptorToRequest(AIStructuredOutputDescriptor(emptyList(), AIPromptedSchemaDescriptor.empty))
        assertEquals(TEXT, blank.type)
        // A blank schema is sent as JsonNull under a name starting with "structured-output-".
        assertEquals(JsonNull, blank.schema!!.schema.schema)
        assertTrue(blank.schema.name.startsWith("structured-output-"))
    }

    @Test
    fun `column meta picks the output type and declares one field per property`() {
        val requestConfig = AIRequestConfig(model = "model-a", structuredOutput = AIRequestStructuredOutput(TEXT))
        val objectMeta = AIRequestSchema("company", null, AIRequestJsonSchema(Json.parseToJsonElement(companySchema)))
        val listMeta = AIRequestSchema("tags", null, AIRequestJsonSchema(Json.parseToJsonElement("""{"type":"array","items":{"type":"string"}}""")))

        // Object-shaped meta asks for a JSON schema, and array-shaped meta asks for text.
        assertEquals(JSON_SCHEMA, updateRequestConfigWithSchema(objectMeta, requestConfig).structuredOutput.type)
        assertEquals(TEXT, updateRequestConfigWithSchema(listMeta, requestConfig).structuredOutput.type)

        // Each property becomes a manual field, so "integer" becomes NUMBER.
        val objectDescriptor = updateConfigWithColumnMeta(objectMeta, requestConfig)
        assertEquals(
            listOf(AIFieldDeclaration("name", PrimitiveType.TEXT), AIFieldDeclaration("employees", PrimitiveType.NUMBER)),
            objectDescriptor.structuredOutput.manualFields
        )
        // A null description is stored as "". The schema is stored as compact JSON text, which
        // here equals the original string.
        assertEquals(AIPromptedSchemaDescriptor("company", "", companySchema, strict = false), objectDescriptor.structuredOutput.promptedSchema)
        // Meta that is not an object becomes one field named after the schema, with the converted
        // array type.
        assertEquals(
            listOf(AIFieldDeclaration("tags", ArrayType(PrimitiveType.TEXT))),
            updateConfigWithColumnMeta(listMeta, requestConfig).structuredOutput.manualFields
        )
    }

    @Test
    fun `schemas and field types convert both ways`() {
        val fields = listOf(
            FieldElement("name", PrimitiveType.TEXT),
            FieldElement("public", PrimitiveType.BOOLEAN),
            FieldElement("offices", ArrayType(ObjectType(listOf(FieldElement("city", PrimitiveType.TEXT), FieldElement("staff", PrimitiveType.NUMBER)))))
        )
        // The round trip includes an array of objects, checking that nested order and types
        // survive.
        assertEquals(ObjectType(fields), convertJsonSchemaToFieldType(convertFieldElementToJsonSchema(fields)))
        // A type name the converter does not know, such as "date", reads as TEXT.
        assertEquals(PrimitiveType.TEXT, convertJsonSchemaToFieldType(Json.parseToJsonElement("""{"type":"date"}""")))
    }
}
