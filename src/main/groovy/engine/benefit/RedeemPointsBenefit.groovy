/*
 * Redeems loyalty points as a money discount on a ticket's benefit set. process gathers the
 * available points, either from the ticket's customer when the type is "external" or from the
 * loyalty cards of that type, and divides them by a staggered step value or the factor. It caps
 * the result at the items' price plus taxes and deducts the points it uses. The discount is stored
 * in discountValue, which getTotalBenefit and the per-item split read, and usedPoints is reported
 * in the response and additional data.
 */
package engine.benefit

import cache.Configuration

import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket

import engine.response.BenefitApply

import helpers.TicketHelper

class RedeemPointsBenefit extends MonetaryBenefitBase {
    /**
     * Holds a point count at first in process, then the money amount once it has been divided by
     * the factor.
     */
    Double discountValue = 0
    Double factorValue = 0
    Double usedPoints = 0
    private String factor = '0'

    RedeemPointsBenefit() {
        benefitType = 'RedeemPointsBenefit'
        isProrrateable = true
    }

    /**
     * Keeps the text factor and its parsed factorValue in step.
     */
    void setFactor(String value) {
        factor = value
        factorValue = factor.toDouble()
    }

    String getFactor() {
        factor
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)

        // Each element is rounded before summing, so the reported amount matches the rounded
        // per-item values.
        args['discountAmount'] = Configuration.format(benefitAppliedElements.sum(0.0d) { BenefitApply it -> Configuration.roundDecimal(it.value) })

        if (unit != null) {
            args.put('unit', unit)
        }
        if (type != null) {
            args.put('type', type)
        }
        args.put('factor', factor)
        args.put('usedPoints', usedPoints.toString())
        return args
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        boolean isExternal = "external".equals(type)
        Customer usedCustomer = null

        if (isExternal) {
            usedCustomer = TicketHelper.getCustomer(ticket.keyTicket)
            discountValue = usedCustomer?.points ?: 0
        } else {
            discountValue = getAvailAmountForGivenCards(ticket, type)
        }

        usedPoints = discountValue
        Collection benefitSets = getBenefitSet(ticket)

        Double staggeredStepValue = calculateStaggeredStepValue(ticket)
        // A staggered step value wins; null or zero falls back to factorValue.
        Double factorToApply = staggeredStepValue ?: factorValue

        // Points become money: 500 points at factor 10 give 50.
        discountValue = discountValue / factorToApply

        if (discountValue) {
            Double itemAmount = benefitSets.sum(0) { Item it -> it.xprice } as Double
            Double taxes = benefitSets.sum(0) { Item it -> it.taxes } as Double
            // Example: a discount of 50 against items plus taxes of 30 is capped at 30, and
            // usedPoints becomes 30 × 10 = 300.
            Double discountAmount = Math.min(discountValue, itemAmount + taxes)

            if (discountAmount != discountValue) {
                discountValue = discountAmount
                usedPoints = discountAmount * factorToApply
            }
            Double toCompute = usedPoints
            // Customer points are reduced by at most what they hold and never go below zero.
            if (isExternal && usedCustomer) {
                // Update used Customer points
                if (usedCustomer.points >= toCompute) {
                    usedCustomer.points -= toCompute
                    toCompute = 0
                } else {
                    toCompute -= usedCustomer.points
                    usedCustomer.points = 0
                }
            } else if (!isExternal) {
                updateUsedCardAmount(ticket, type, usedPoints)
            }
        }

        // Runs even when no points were found, with discountValue left at zero.
        super.process(ticket)
    }

    @Override
    double getTotalBenefit(Ticket ticket) {
        Double staggeredValue = getTotalBenefitStaggered(ticket)
        return staggeredValue ?: discountValue
    }

    static double getAvailAmountForGivenCards(Ticket ticket, String cardType) {
        ticket.loyaltycards.values()
            .findAll { cardType == it.type }
            .sum (0) { Loyaltycard card -> card.originalAmount } as double
    }

    static void updateUsedCardAmount(Ticket ticket, String cardType, double usedPoints) {
        Double toCompute = usedPoints

        // Consume the points from the matching cards in order until nothing is left
        ticket.loyaltycards.values().findAll { cardType == it.type }.each { card ->
            if (card.originalAmount >= toCompute) {
                // Once the amount is used up, later cards subtract zero and stay as they are.
                card.originalAmount = card.originalAmount - toCompute
                toCompute = 0
            } else {
                toCompute -= card.originalAmount
                card.originalAmount = 0
            }
        }
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        if (discountValue == 0) {
            return
        }

        // Taking the difference of two running shares lets the per-item pieces add up to
        // discountValue without rounding drift.
        def value = (discountValue * (xpPartial + xpToUse) / xpSum) - (discountValue * xpPartial / xpSum)
        // When the original price and the price with taxes differ, the share is scaled by
        // xpriceOriginal / priceWithTaxes. For example, 10 with prices of 100 and 121 gives about
        // 8.26.
        if (item.xpriceOriginal != item.priceWithTaxes){
            def percentageOfTaxes = item.priceWithTaxes * 100/ item.xpriceOriginal
            benefitAppliedElement.value = value/(percentageOfTaxes) * 100
        } else {
            benefitAppliedElement.value = value
        }

        double discountAmount = benefitAppliedElement.value
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)

        // The accumulated limits cut the value, so the points of the clipped part are not used;
        // the ticket-wide discount stays the base of the later items' shares.
        if (benefitAppliedElement.value != discountAmount) {
            usedPoints -= (discountAmount - benefitAppliedElement.value) * (benefitAppliedElement.staggeredValue ?: factorValue)
        }
    }

   @Override
   void fixNaming() {
       super.fixNaming()
       if (additionalAttributes.containsKey('factor')) {
           // This replaces factorValue only, so responseArgs still reports the factor text.
           factorValue = additionalAttributes['factor'].toString().toDouble()
       }
   }
   @Override
   void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
       super.addAdditionalData(applies, additionalData)
       additionalData['usedPoints'] = usedPoints.toString()
   }
}
