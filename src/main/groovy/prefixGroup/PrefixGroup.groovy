/*
 * Holds a prefix group's code, status and list of integer-array prefix ranges, and renders the
 * object's properties as JSON text.
 */
package prefixGroup

import groovy.json.JsonOutput
import groovy.transform.CompileStatic
import java.util.logging.Logger

@CompileStatic
class PrefixGroup implements Serializable {
    String code
    String status
    List<Integer []> prefixRange
    transient private static final Logger log =
            Logger.getLogger(PrefixGroup.class.getName())
    String toJson() {
        return JsonOutput.toJson(this)
    }

}
