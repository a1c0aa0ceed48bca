/*
 * A request to the promotion console: its code, the info type it concerns and a payload, sent as
 * JSON.
 */
package transactions

import groovy.json.JsonOutput

class ConsoleRequest {
    static final String PENDING_INFO = 'PENDING_INFO'
    static final String REMOVE_PREFIX_GROUP = 'REMOVE_PREFIX_GROUP'

    String code
    String type
    String payload

    String toJson() {
        JsonOutput.toJson([code: code, type: type, payload: payload])
    }
}
