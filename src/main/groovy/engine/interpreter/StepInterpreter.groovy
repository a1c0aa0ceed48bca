/*
 * Turns a parsed step XML node into Groovy source text that builds nested function objects.
 * toString starts at the step's first function element, and getFunctionCode recurses through child
 * function elements. Simple elements become new Simple(pN) calls, where N comes from promotionMap
 * keyed by the promotion name. Chunks of each function's child code are also stored in
 * MapInterpreter.stepsArray, a static list that every non-simple call resets and that holds the
 * outermost function's chunks once it returns.
 */
package engine.interpreter

import groovy.transform.PackageScope
import groovy.util.slurpersupport.NodeChild
import java.nio.charset.StandardCharsets
import java.util.logging.Logger

class StepInterpreter {
    NodeChild stepNode
    Map<String, String> promotionMap

    static Map<String, String> functionNameMap = ["ALL":"All", "CONSUME":"Consume", "EXCLUDE":"Exclude", "MAXDISCOUNT":"MaxDiscount", "MINDISCOUNT":"MinDiscount", "MAXPOINTS":"MaxPoints", "MINPOINTS":"MinPoints", "OPTION":"Option", "IF":"EvaluateIf", "IFNOT":"EvaluateIfNot", "SIMPLE":"Simple", "MAXDISCOUNTCOMBINED":"MaxDiscountCombined"]
    private static final transient Logger log=Logger.getLogger("engine.interpreter.StepInterpreter")
    /**
     * Caches the result for each distinct input string.
     */
    private static final Closure ensureUTF8Memo = this.&ensureUTF8Impl.memoize()

    StepInterpreter(NodeChild stepNode, Map<String, String> promoMap){
        this.stepNode = stepNode
        this.promotionMap = promoMap
    }

    String toString(){
        return getFunctionCode(this.stepNode["function"][0])
    }

    String getFunctionCode(NodeChild function){
        String result = ""
        if (function["@name"].toString().toLowerCase() != "simple"){
            result = "new ${getFunctionName(function["@name"].toString())}(\n"
            String partial = result

            Integer count = 0
            // The shared list is cleared here on every non-simple call, recursive calls included;
            // each child call is followed by restoring this call's list.
            MapInterpreter.stepsArray = []

            // Every maxParts nested functions the accumulated code is stored as a separate chunk in stepsArray
            result += function["function"].collect { NodeChild fi ->
                count++
                if ((count%MapInterpreter.maxParts) == 0) {
                    if (MapInterpreter.stepsArray.size()==0){
                        partial += "),\n"
                    }
                    MapInterpreter.stepsArray.add(partial)
                    partial = ''
                }
                List<String> parentChunks = MapInterpreter.stepsArray
                String fcode = getFunctionCode(fi)
                MapInterpreter.stepsArray = parentChunks
                partial += fcode
                return fcode
            }.join("")
            if ((count%MapInterpreter.maxParts) != 0) {
                if (MapInterpreter.stepsArray.size()==0){
                    partial += "),\n"
                }
                MapInterpreter.stepsArray.add(partial)
            }
            // As in the simple branch, a name missing from promotionMap is left out.
            result += function["promotion-usage"].findAll { NodeChild pu -> promotionMap.get(ensureUTF8(pu["@name"].toString())) != null }.collect { NodeChild pu ->
                "new Simple(p${promotionMap.get(ensureUTF8(pu["@name"].toString()))}),"
            }.join("\n")
            result += "            ),\n"
        } else {
            // For an unknown name, the map lookup gives null, which renders as "pnull".
            String pStr = "p${promotionMap.get(ensureUTF8(function["promotion-usage"]["@name"].toString()))}"

            if (pStr.equalsIgnoreCase("pnull")) {

                result = ""
            } else {

                result = "            new Simple(" + pStr + "),\n"
            }
        }
        return result
    }
    String getFunctionName(String mapFunctionName){
        // Groovy's get with a default also stores that default under an unknown key.
        return StepInterpreter.functionNameMap.get(mapFunctionName, "FuncionNoDefinida")
    }

    @PackageScope
    static String ensureUTF8(String data){
        return ensureUTF8Memo(data)
    }

    private static String ensureUTF8Impl(String data) {
        try {
            // Encodes with the platform default charset and decodes the bytes as UTF-8; null or
            // empty input is returned unchanged.
            return ((data) && (data.size() > 0)) ? new String(data.bytes, StandardCharsets.UTF_8) : data
        } catch (Exception ex) {
            return data
        }
    }
}
