/*
 * A function of an evaluation step: it evaluates the ticket candidates through its children.
 */
package engine.evaluation

import engine.response.OptionalApply

abstract class FunctionBase {
    List<FunctionBase> children = []

    abstract List<OptionalApply> evaluate(List<OptionalApply> optionalApplies)
}
