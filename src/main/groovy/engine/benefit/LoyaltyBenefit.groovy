/*
 * Awards a fixed number of loyalty points, either per unit of an item's quantity or magnitude, or
 * spread over the ticket's items in proportion to their price. fixNaming parses value into
 * valueNum, which the calculation uses, so it must run before processing. Each element's points
 * are rounded according to Configuration and then checked against the accumulated limits.
 * responseArgs totals the points of the elements it is given rather than a stored sum.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * Beneficio de puntos
 *
 */
class LoyaltyBenefit extends BenefitBase {

    /**
     * Numeric form of value; it stays zero until fixNaming runs.
     */
    double valueNum

    private static final transient Logger log = Logger.getLogger(LoyaltyBenefit.class.name)

    LoyaltyBenefit() {
        isProrrateable = true
        benefitType = 'LoyaltyBenefit'
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        double calcPoints = 0
        // A null or zero staggered value falls back to valueNum.
        Double valueToApply = (benefitAppliedElement != null ? benefitAppliedElement.staggeredValue : null) ?: valueNum
        if (unit in ["qty", "magnitude"]) {
            // For example, value 2 and qty 3 give 6 points.
            double factor = unit == 'qty' ? item.qty : item.magnitude
            calcPoints = valueToApply * factor
        }
        else {
            // Proration: value 100 on an item priced 30 out of a sum of 120 gives 25 points.
            calcPoints = valueToApply * xpToUse / xpSum
        }
        if (Configuration.roundPointsTotalOnly) {
            benefitAppliedElement.points = Configuration.roundPointTotalCalc(calcPoints)
        } else {
            benefitAppliedElement.points = Configuration.roundPoint(calcPoints)
        }
        this.checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        args["unit"] = unit
        args["value"] = Configuration.format(value.toDouble())
        args["type"] = type
        args["totalpoints"] = Configuration.formatPoints(benefitAppliedElements.sum( 0.0d ) { BenefitApply ba -> ba.points } as double)
        args
    }

    @Override
    void fixNaming() {
        super.fixNaming()
        valueNum = value.toDouble()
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
