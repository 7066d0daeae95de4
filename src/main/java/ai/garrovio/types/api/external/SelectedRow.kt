/*
 * Stateless UpdateMode kind; equality is by kind alone, since it carries no data.
 */
package ai.garrovio.types.api.external

data object SelectedRow : UpdateMode
