/*
 * Payment of a ticket; its attributes beyond sequence and external id come from its extension.
 */
package catalog.base

abstract class PaymentBase extends EntityBase {
    String getEntityName() { 'Payment' }
}
