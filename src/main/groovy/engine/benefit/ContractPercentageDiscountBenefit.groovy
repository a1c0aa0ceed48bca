/*
 * Monetary discount agreed by contract; a non-empty "balance" additional attribute ties it to a
 * balance.
 */
package engine.benefit

class ContractPercentageDiscountBenefit extends MonetaryBenefitBase {
}
