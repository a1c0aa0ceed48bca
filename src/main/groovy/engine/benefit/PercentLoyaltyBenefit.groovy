/*
 * Awards loyalty points as a percentage of each item's price. Setting percent parses it straight
 * into valueNum, so the calculation never reparses the text, and any staggered value on the
 * applied element is ignored here. process sums the element points into totalPoints after the base
 * processing, and responseArgs reports that total. The total therefore reads zero until process
 * has run.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * Beneficio de puntos expresados en porcentaje
 *
 */
class PercentLoyaltyBenefit extends BenefitBase {

    private String percent
    double valueNum
    double totalPoints = 0

    private static final transient Logger log = Logger.getLogger(PercentLoyaltyBenefit.class.name)

    PercentLoyaltyBenefit() {
        benefitType = 'PercentLoyaltyBenefit'
    }

    /**
     * Parses on assignment, so a non-numeric percent fails here rather than during processing.
     */
    void setPercent(String percent) {
        this.percent = percent
        valueNum = this.percent.toDouble()
    }

    String getPercent() {
        return percent
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // For example, price 50 and percent 10 give 5 points.
        double calcPoints = xpToUse * valueNum / 100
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
        args["percent"] = Configuration.format(valueNum)
        args["type"] = type
        // The stored sum is rounded with roundPoint before formatting, whatever the
        // roundPointsTotalOnly setting.
        args["totalpoints"] = Configuration.formatPoints(Configuration.roundPoint(totalPoints))
        args
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> ret = super.process(ticket)
        totalPoints = ret.sum(0.0d) { BenefitApply ba -> ba.points } as double
        ret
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
