/*
 * Units a promotion may benefit (max) and has benefited so far (actual).
 */
package engine.evaluation.maxDiscountCombined

class TopBenefit {
    Double actual = 0d
    Double max = 0d
}
