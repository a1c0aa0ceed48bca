/*
 * Benefit that grants money: its total (the staggered step value, else value) spreads over the
 * benefit set in proportion to the item prices.
 */
package engine.benefit

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

class MonetaryBenefitBase extends BenefitBase {

    MonetaryBenefitBase() {
        isProrrateable = true
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        double total = getTotalBenefit(ticket)
        benefitAppliedElement.value = xpSum ? (total * (xpPartial + xpToUse) / xpSum) - (total * xpPartial / xpSum) : 0d
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }
}
