/*
 * Monetary benefit redeemed with options, each option a map whose "apply" says whether it is used.
 */
package engine.benefit

class RedeemWithOptionsBenefit extends MonetaryBenefitBase {
    Map<String, Map> redeemOptions = [:]
}
