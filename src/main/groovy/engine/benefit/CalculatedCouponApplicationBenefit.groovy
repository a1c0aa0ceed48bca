/*
 * Monetary benefit paid with the ticket's calculated coupons; usedCoupons are the coupons it draws.
 */
package engine.benefit

import catalog.Coupon

class CalculatedCouponApplicationBenefit extends MonetaryBenefitBase {
    List<Coupon> usedCoupons = []
}
