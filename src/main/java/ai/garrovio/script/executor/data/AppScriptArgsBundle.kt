package ai.garrovio.script.executor.data

import kotlinx.serialization.json.JsonElement

/**
 * The script's named arguments.
 */
data class AppScriptArgsBundle(val args: Map<String, JsonElement>)
