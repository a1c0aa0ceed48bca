/*
 * Loyalty card presented with a ticket: its type and the points it holds.
 */
package catalog.base

abstract class LoyaltycardBase extends EntityBase {
    String type
    double originalAmount

    String getEntityName() { 'Loyaltycard' }

    List<String> getNumericFields() { ['originalAmount'] }

    List<String> getAttributeNames() { ['type', 'originalAmount'] }
}
