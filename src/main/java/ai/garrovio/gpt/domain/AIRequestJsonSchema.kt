package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A JSON schema, serialized as the bare schema JSON.
 */
@Serializable
@JvmInline
value class AIRequestJsonSchema(val schema: JsonElement)
