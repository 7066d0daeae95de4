package ai.garrovio.types.api.external

/**
 * Which rows of a node a run calls; the executor only tells the kinds apart.
 */
sealed interface UpdateMode
