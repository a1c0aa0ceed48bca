/*
 * Holds ticket hooks with empty bodies that extend nothing: loading, cloning and clearing change
 * no state, and both map getters return a new empty HashMap on each call.
 */
package catalog.extension

class TicketBaseExtension {
    void loadValues(Map<String, String> args) {
        if (args == null) return
    }

    void cloneHeader(def cloneTicket) {
    }

    Map<String, String> getValuesAsMap() {
        return new HashMap()
    }

    void clear() {
    }

    Map<String, String> getHeaderExtension() {
        return new HashMap()
    }

    void cloneExtAttributes(def clTicket) {
    }
}
