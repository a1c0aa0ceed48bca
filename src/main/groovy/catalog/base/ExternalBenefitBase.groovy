/*
 * Benefit granted outside the engine and reported with a ticket; it has no extension.
 */
package catalog.base

abstract class ExternalBenefitBase extends EntityBase {
    String getEntityName() { 'Benefit' }
}
