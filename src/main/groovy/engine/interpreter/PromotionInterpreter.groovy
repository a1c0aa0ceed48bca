/*
 * Turns a <promotion name="..." id="..."/> element into the declaration and creation code of its
 * ModularPromotion field pID.
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild

class PromotionInterpreter {
    NodeChild node

    PromotionInterpreter(NodeChild node) {
        this.node = node
    }

    String getName() { node['@name'].toString() }

    String identification() { node['@id'].toString() }

    String declarationString() { "    ModularPromotion p${identification()}\n" }

    String initializationString() {
        "        p${identification()} = new ModularPromotion(nro: '${identification()}', name: '${name.replace('\\', '\\\\').replace("'", "\\'")}')\n"
    }
}
