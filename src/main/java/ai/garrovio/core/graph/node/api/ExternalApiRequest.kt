/*
 * One API call as a method, a path and a body text.
 */
package ai.garrovio.core.graph.node.api

data class ExternalApiRequest(
    val method: String,
    val path: String,
    val body: String
)
