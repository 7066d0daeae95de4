/*
 * Stateless UpdateMode kind, used by tests that reuse a stored dictionary.
 */
package ai.garrovio.types.api.external

data object NextEmptyRow : UpdateMode
