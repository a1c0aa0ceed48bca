/*
 * Apply of a calculated coupon benefit, with the coupon amount it grants for its item.
 */
package engine.response

class CalculatedCouponBenefitApply extends BenefitApply {
    double amountForCoupon
}
