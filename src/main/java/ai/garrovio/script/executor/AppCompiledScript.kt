package ai.garrovio.script.executor

import ai.garrovio.script.executor.data.AppScriptArgsBundle

/**
 * A compiled transformer script; the caller of the module provides it.
 */
interface AppCompiledScript {
    /**
     * Outputs come back by name as strings; a failure comes back inside the Result.
     */
    suspend fun execute(args: AppScriptArgsBundle): Result<Map<String, String>>
}
