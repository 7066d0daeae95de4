/*
 * Converts between node request descriptors and AIRequestConfig values, in both directions. Going
 * forward, a descriptor's plain settings are copied and its structured-output part is turned into
 * a JSON schema, taken from manual fields or from the prompted schema text. Going back, a column
 * schema is first set on a config, then the config is turned into a descriptor whose manual fields
 * are read from that schema. The output type is TEXT when there is no usable schema and
 * JSON_SCHEMA otherwise.
 */
package ai.garrovio.external.calls.converter

import ai.garrovio.core.graph.introspection.field.AIFieldDeclaration
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestJsonSchema
import ai.garrovio.gpt.domain.AIRequestSchema
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.graph.nodes.descriptors.AIPromptedSchemaDescriptor
import ai.garrovio.graph.nodes.descriptors.AIStructuredOutputDescriptor
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.field.element.convertFieldElementToJsonSchema
import ai.garrovio.types.graph.field.element.convertJsonSchemaToFieldType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

fun AINodeRequestConfigDescriptor.convertRequestDescriptorToAIRequestConfig(): AIRequestConfig =
    AIRequestConfig(
        model = model,
        webSearch = webSearch,
        temperature = temperature,
        webSearchContextSize = webSearchContextSize,
        reasoningEffort = reasoningEffort,
        structuredOutput = structuredOutputDescriptorToRequest(structuredOutput)
    )

/**
 * The type depends only on whether the schema has a "properties" key; jsonObject throws for a
 * non-object element, and that exception is caught as null. For example, a schema that is a JSON
 * string or array, or an object without "properties", gives TEXT.
 */
fun updateRequestConfigWithSchema(columnMeta: AIRequestSchema, requestConfig: AIRequestConfig): AIRequestConfig {
    val properties = try {
        columnMeta.schema.schema.jsonObject["properties"]
    } catch (e: Exception) {
        null
    }
    val schemaType = if (properties != null) AIRequestStructuredOutputType.JSON_SCHEMA
    else AIRequestStructuredOutputType.TEXT
    return requestConfig.copy(
        structuredOutput = AIRequestStructuredOutput(
            type = schemaType,
            schema = columnMeta
        )
    )
}

/**
 * Sets the schema on the config, then converts the result back into a descriptor.
 */
fun updateConfigWithColumnMeta(columnMeta: AIRequestSchema, requestConfig: AIRequestConfig): AINodeRequestConfigDescriptor =
    updateRequestConfigWithSchema(columnMeta, requestConfig)
        .let(::updateConfigWithColumnMeta)

private fun updateConfigWithColumnMeta(config: AIRequestConfig): AINodeRequestConfigDescriptor {
    // Turns the schema back into text; a missing description becomes "" and a missing strict flag
    // becomes false.
    val promptedSchema = config.structuredOutput.schema
        ?.let { schema ->
            AIPromptedSchemaDescriptor(
                name = schema.name,
                description = schema.description.orEmpty(),
                schema = Json.encodeToString(AIRequestJsonSchema.serializer(), schema.schema),
                strict = schema.strict ?: false
            )
        }
        ?: AIPromptedSchemaDescriptor.empty
    // An object schema gives one declaration per field; any other type gives a single declaration
    // named after the schema; no schema gives an empty list.
    val declaredFields = config.structuredOutput.schema?.let { schema ->
        when (val fieldType = convertJsonSchemaToFieldType(schema.schema.schema)) {
            is ObjectType -> fieldType.fields.map { AIFieldDeclaration.build(it) }
            else -> listOf(AIFieldDeclaration(schema.name, fieldType))
        }
    }.orEmpty()
    return AINodeRequestConfigDescriptor(
        model = config.model,
        webSearch = config.webSearch,
        temperature = config.temperature,
        webSearchContextSize = config.webSearchContextSize,
        reasoningEffort = config.reasoningEffort,
        structuredOutput = AIStructuredOutputDescriptor(
            manualFields = declaredFields,
            promptedSchema = promptedSchema
        )
    )
}

fun structuredOutputDescriptorToRequest(descriptor: AIStructuredOutputDescriptor) : AIRequestStructuredOutput {
    val fields = descriptor.manualFields
    val promptedSchema = descriptor.promptedSchema
    val schema = promptedSchema.schema
    // Manual fields take priority over the prompted text; blank text gives JsonNull, and malformed
    // text makes parseToJsonElement throw.
    val jsonSchema = if (descriptor.useManualFields()) convertFieldElementToJsonSchema(fields.map { it.toFieldElement() })
    else if (schema.isBlank()) JsonNull else Json.parseToJsonElement(schema)
    val schemaType = if (jsonSchema is JsonNull) AIRequestStructuredOutputType.TEXT
    else AIRequestStructuredOutputType.JSON_SCHEMA
    // A blank name is replaced by one built from the descriptor's hashCode, so descriptors with
    // equal hash codes get the same name.
    val schemaName = if (promptedSchema.name.isBlank()) "structured-output-${descriptor.hashCode()}"
    else promptedSchema.name
    // Strict is forced on whenever manual fields supply the schema.
    return AIRequestStructuredOutput(
        type = schemaType,
        schema = AIRequestSchema(
            name = schemaName,
            description = promptedSchema.description,
            schema = AIRequestJsonSchema(jsonSchema),
            strict = descriptor.useManualFields() || promptedSchema.strict,
        )
    )
}
