/*
 * Monetary benefit that sets a new price; externalAmount marks a price given from outside.
 */
package engine.benefit

class NewPriceBenefit extends MonetaryBenefitBase {
    boolean externalAmount = false
}
