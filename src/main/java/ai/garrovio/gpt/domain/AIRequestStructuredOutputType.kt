/*
 * Whether the AI answers as plain text or by a JSON schema.
 */
package ai.garrovio.gpt.domain

enum class AIRequestStructuredOutputType {
    TEXT,
    JSON_SCHEMA
}
