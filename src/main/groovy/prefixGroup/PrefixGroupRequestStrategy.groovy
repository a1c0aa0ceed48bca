/*
 * Parses a console response's JSON and decides the next console request. If the JSON has a
 * non-empty "prefixGroupByCompany" map and its "type" is PREFIX_GROUP, the map goes to
 * PrefixGroupManager and a REMOVE_PREFIX_GROUP request is returned. Otherwise a pending-info
 * request for the same type is returned. Any exception is logged and yields null. Two helpers turn
 * nested lists into Integer[] ranges and build a token/action JSON payload.
 */
package prefixGroup

import communication.PromoCentralClient

import groovy.json.JsonBuilder
import groovy.lang.Singleton

import java.util.logging.Level
import java.util.logging.Logger

import org.eclipse.jetty.util.ajax.JSON

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.ConsoleRequestFactory
import transactions.RequestStrategy

@Singleton
public class PrefixGroupRequestStrategy implements RequestStrategy {

    static String DATE_FORMAT = "dd/MM/yyyy HH:mm"
    static String STRATEGY_TYPE = "PREFIX_GROUP"

    private static final transient Logger log = Logger.getLogger("prefixGroup.PrefixGroupRequestStrategy")

    public ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {

        log.fine("-->PrefixGroupRequestStrategy.doProcess")
        ConsoleRequest result = null

        try {

            // Jetty's JSON.parse turns a JSON object into a Map, so the keys below are looked up
            // by name.
            def json = JSON.parse(consoleRemoteResponse.getContent())
            Map prefixGroupByCompany = json['prefixGroupByCompany'] as Map
            String type = json['type']

            // The type match ignores case, so "prefix_group" passes too. A missing or empty map,
            // or a null type, falls through to the pending-info branch.
            if (prefixGroupByCompany != null && prefixGroupByCompany.size() > 0
                &&  type!= null && type.equalsIgnoreCase(STRATEGY_TYPE )){

                // If loading the groups throws, the catch returns null and no REMOVE_PREFIX_GROUP
                // request is built.
                PrefixGroupManager.getInstance().initPrefixGroupList(prefixGroupByCompany)

                result = ConsoleRequestFactory.getInstance().
                    makeRequest(ConsoleRequest.REMOVE_PREFIX_GROUP, STRATEGY_TYPE, "")

                if (log.isLoggable(Level.FINE)) {
                    log.fine("Se procesaron los grupos de prefijos correctamente")
                }

            } else {
                result = ConsoleRequestFactory.getInstance().makePendingInfoRequest(STRATEGY_TYPE)
                if (log.isLoggable(Level.FINE)) {
                    log.fine("No hay grupos de prefijos provenientes de consola")
                }
            }

        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Error al procesar los grupos de prefijos provenientes de consola: " + e.getMessage())
            }
            // Callers get null here, not a pending-info request, and must handle it.
            return null
        }

        return result

    }

    /**
     * Each element is coerced to Integer[]. For example, [[1,5],[10,20]] gives two arrays, [1,5]
     * and [10,20], and a null input gives an empty list.
     */
    public List<Integer[]> getArrayRanges(Object array) {
        List<Integer[]> ranges = new ArrayList<Integer[]>()
        if (array != null) {
            array.each() {
                ranges.add(it as Integer[])
            }
        }
        return ranges
    }

    /**
     * For token "abc" and action "x", this gives an indented multi-line JSON object holding both
     * keys.
     */
    public String generatePayloadAsJson(String token, String action) {

        def json = new JsonBuilder([token: token, action: action])

        return json.toPrettyString()

    }

}
