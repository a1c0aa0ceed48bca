/*
 * Creates the interpreters of a map's promotions, condition bases and steps.
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild

class InterpreterManager {
    static PromotionInterpreter newPromotionInterpreter(NodeChild node) { new PromotionInterpreter(node) }

    static PromotionConditionBaseInterpreter newConditionBaseInterpreter(NodeChild node) { new PromotionConditionBaseInterpreter(node) }

    static StepInterpreter newStepInterpreter(NodeChild node, Map<String, String> promotionMap) { new StepInterpreter(node, promotionMap) }
}
