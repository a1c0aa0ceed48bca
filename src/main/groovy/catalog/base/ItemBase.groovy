/*
 * Item of a ticket: quantity, magnitude (weight or measure), line price (xprice) and its original,
 * unit, tax-inclusive and tax values, whether it takes discounts, and an externally calculated
 * coupon value. Numeric fields are indexed in the order of numericFields, XPRICE being 2.
 */
package catalog.base

abstract class ItemBase extends EntityBase {
    static final int XPRICE = 2

    double qty
    double magnitude
    double xprice
    double xpriceOriginal
    double unitXPriceOriginal
    double priceWithTaxes
    double taxes
    double calCouponVal
    String discountable = 'true'

    String getEntityName() { 'Item' }

    List<String> getNumericFields() {
        ['qty', 'magnitude', 'xprice', 'xpriceOriginal', 'unitXPriceOriginal', 'priceWithTaxes', 'taxes', 'calCouponVal']
    }

    List<String> getAttributeNames() { numericFields + ['discountable'] }
}
