/*
 * Coupon presented with a ticket: its id and remaining amount.
 */
package catalog.base

abstract class CouponBase extends EntityBase {
    Integer id
    double amount

    String getEntityName() { 'Coupon' }

    List<String> getNumericFields() { ['amount'] }

    List<String> getAttributeNames() { ['id', 'amount'] }
}
