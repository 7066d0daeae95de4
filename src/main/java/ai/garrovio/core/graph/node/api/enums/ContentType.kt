/*
 * The content type of a query's request body; JSON by default.
 */
package ai.garrovio.core.graph.node.api.enums

enum class ContentType {
    JSON,
    TEXT
}
