/*
 * Stateless UpdateMode kind; as a data object, it prints as its name.
 */
package ai.garrovio.types.api.external

data object PreviewRows : UpdateMode
