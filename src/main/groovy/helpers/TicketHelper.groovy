/*
 * Finds tickets by key: a ticket registers itself here when its key is set.
 */
package helpers

import catalog.Customer
import catalog.Ticket

import java.util.concurrent.ConcurrentHashMap

class TicketHelper {
    static Map<String, Ticket> tickets = new ConcurrentHashMap<>()

    static Customer getCustomer(String keyTicket) {
        keyTicket == null ? null : tickets[keyTicket]?.customer
    }
}
