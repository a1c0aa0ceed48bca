/*
 * Turns a <conditionBase name="..."/> element into the code that registers it in the map.
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild

class PromotionConditionBaseInterpreter {
    NodeChild node

    PromotionConditionBaseInterpreter(NodeChild node) {
        this.node = node
    }

    String initializationString() {
        "        conditionBases << '${node['@name'].toString().replace('\\', '\\\\').replace("'", "\\'")}'\n"
    }
}
