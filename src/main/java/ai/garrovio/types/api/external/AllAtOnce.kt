/*
 * Stateless UpdateMode kind, and the default that the test helper runNode passes.
 */
package ai.garrovio.types.api.external

data object AllAtOnce : UpdateMode
