/*
 * Promotion made of benefits. evaluate runs each benefit on the apply's ticket and gathers their
 * applies; a combo also records the ticket of the items it used, under a new benefit group.
 */
package engine.promotion

import catalog.Ticket

import engine.benefit.BenefitBase
import engine.response.OptionalApply
import engine.response.PromotionApply

class ModularPromotion extends PromotionBase {
    boolean hasCombo = false
    List<BenefitBase> benefits = []
    Closure<Boolean> hasBaseAmountOrQtyAsSimpleConditionClosure = { false }

    PromotionApply evaluate(OptionalApply apply) {
        Ticket ticket = apply.ticket
        PromotionApply pa = new PromotionApply(promotionBase: this, isCombo: hasCombo)
        benefits.each { BenefitBase benefit -> pa.benefitAppliedElements.addAll(benefit.process(ticket)) }
        if (hasCombo && pa.benefitAppliedElements) {
            Ticket used = new Ticket(benefitGroup: UUID.randomUUID().toString())
            pa.benefitAppliedElements.each {
                it.group = used.benefitGroup
                used.items[it.seq] = ticket.items[it.seq]
            }
            pa.conditionAppliedElements << used
        }
        pa.sumTotalDiscount('')
        pa
    }
}
