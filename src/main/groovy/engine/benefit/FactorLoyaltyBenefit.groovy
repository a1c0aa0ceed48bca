/*
 * Awards loyalty points by multiplying each item's price by a numeric factor, or by the applied
 * element's staggered value when one is set. The base class drives processing and calls
 * calculateProportionalAppliedValue for each applied element. process then sums the element points
 * into totalPoints, which responseArgs reports, so process must run before responseArgs or the
 * reported total is zero. Rounding and formatting of points follow
 * Configuration.roundPointsTotalOnly throughout.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * Beneficio de puntos por coeficiente.
 *
 */
class FactorLoyaltyBenefit extends BenefitWithOptionalApplies {

    /**
     * Kept as text and parsed on every calculation, so a non-numeric factor makes the calculation
     * throw.
     */
    String factor
    double totalPoints = 0

    private static final transient Logger log = Logger.getLogger(FactorLoyaltyBenefit.class.name)

    FactorLoyaltyBenefit() {
        benefitType = 'FactorLoyaltyBenefit'
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map ret = super.responseArgs(index, benefitAppliedElements)
        ret["factor"] = Configuration.format(factor)
        ret["type"] = type
        ret["totalpoints"] = Configuration.formatPoints(Configuration.roundPoint(totalPoints))
        ret
    }

    @Override
    void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
        super.addAdditionalData(applies, additionalData)
        additionalData["factor"] = Configuration.format(factor)
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> ret = super.process(ticket)
        totalPoints = ret.sum(0.0d) { BenefitApply ba -> ba.points } as double
        ret
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // A null or zero staggered value falls back to the factor.
        double factorValue = benefitAppliedElement.staggeredValue ?: Double.parseDouble(factor)
        double xPriceToUse = xpToUse
        // When the tax-inclusive price differs from the original price, it replaces the given
        // price; for example, priceWithTaxes 20 and factor 1.5 give 30 points.
        if (item.xpriceOriginal != item.priceWithTaxes) {
            xPriceToUse = item.priceWithTaxes
        }
        double calcPoints = xPriceToUse * factorValue
        if (Configuration.roundPointsTotalOnly) {
            benefitAppliedElement.points = Configuration.roundPointTotalCalc(calcPoints)
        } else {
            benefitAppliedElement.points = Configuration.roundPoint(calcPoints)
        }
        this.checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        if (Configuration.roundPointsTotalOnly) {
            args["points"] = Configuration.formatPointsTotalCalc(benefitApply.points)
        } else {
            args["points"] = Configuration.formatPoints(benefitApply.points)
        }
    }
}
