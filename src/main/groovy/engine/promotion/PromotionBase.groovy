/*
 * A promotion of a map, known by its number and name.
 */
package engine.promotion

import engine.response.OptionalApply
import engine.response.PromotionApply

abstract class PromotionBase {
    String nro
    String name

    abstract PromotionApply evaluate(OptionalApply apply)
}
