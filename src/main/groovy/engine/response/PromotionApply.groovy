/*
 * Result of one promotion on one ticket: the benefit applies, the condition tickets (the items a
 * combo used, with their benefit group), the summed discount and the relevance that ranks it
 * against other results.
 */
package engine.response

import catalog.Ticket

import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.PromotionBase

import groovy.transform.AutoClone

@AutoClone
class PromotionApply implements Cloneable {
    PromotionBase promotionBase
    List<BenefitApply> benefitAppliedElements = []
    List<Ticket> conditionAppliedElements = []
    double totalDiscount
    Double relevance = 0d
    Integer group
    boolean isCombo = false
    boolean isRedeemWithOptions = false

    /**
     * Sums the values of the applies of the given benefit group, or of all applies for "".
     */
    double sumTotalDiscount(String benefitGroup) {
        totalDiscount = benefitAppliedElements.findAll { !benefitGroup || it.group == benefitGroup }.sum(0d) { it.value } as double
    }

    void setRelevance() {
        relevance = sumTotalDiscount('')
    }

    void setIsRedeemWithOptions() {
        isRedeemWithOptions = benefitAppliedElements.any { it.benefit instanceof RedeemWithOptionsBenefit }
    }

    /**
     * Drops the redeem-with-options applies whose item is no longer on the ticket.
     */
    void removeItemsFromRedeemWithOptions(Ticket ticket) {
        if (isRedeemWithOptions) benefitAppliedElements.removeAll { !ticket.items.containsKey(it.seq) }
    }

    double getBenefitValue(BenefitApply apply, String benefitGroup) {
        !benefitGroup || apply.group == benefitGroup ? apply.value : 0d
    }

    /**
     * What the ticket still pays for the benefited items.
     */
    double getRecoveryValue() {
        benefitAppliedElements.sum(0d) { it.xprice - it.value } as double
    }
}
