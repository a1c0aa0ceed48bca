/*
 * Step function over one promotion: evaluates it on each candidate and adds a result with benefits
 * to the candidate's step.
 */
package engine.evaluation

import engine.promotion.PromotionBase
import engine.response.OptionalApply
import engine.response.PromotionApply

class Simple extends FunctionBase {
    PromotionBase promotion

    Simple(PromotionBase promotion) {
        this.promotion = promotion
    }

    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        optionalApplies.each { OptionalApply oa ->
            PromotionApply pa = promotion.evaluate(oa)
            if (pa.benefitAppliedElements) oa.stepPromotionApplies << pa
        }
        optionalApplies
    }
}
