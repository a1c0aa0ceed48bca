/*
 * Customer of a ticket and the loyalty points it holds.
 */
package catalog.base

abstract class CustomerBase extends EntityBase {
    double points

    String getEntityName() { 'Customer' }

    List<String> getNumericFields() { ['points'] }
}
