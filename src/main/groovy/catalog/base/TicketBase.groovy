/*
 * Ticket under evaluation: its items, coupons and loyalty cards by sequence, its customer, the
 * limit balances drawn so far and the header extension. Setting the ticket key registers the
 * ticket, so TicketHelper finds its customer by key. Every field but the extension serializes,
 * since Ticket is cloned by serialization; cloneExtAttributes then copies the extension values
 * onto the copy.
 */
package catalog.base

import cache.Configuration

import catalog.Coupon
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket

import engine.benefit.LimitStatus

import helpers.TicketHelper

abstract class TicketBase implements Serializable {
    Map<Integer, Item> items = [:]
    Map<Integer, Coupon> coupons = [:]
    Map<Integer, Loyaltycard> loyaltycards = [:]
    Customer customer
    Map<String, LimitStatus> limitBalances = [:]
    String keyTicket
    String benefitGroup
    String subTicketIdentifier
    boolean hasToIgnoreLimits = false
    transient Object ext

    Object getExt() {
        if (ext == null) ext = Configuration.newExtension('Ticket')
        ext
    }

    void setKeyTicket(String keyTicket) {
        this.keyTicket = keyTicket
        if (keyTicket != null) TicketHelper.tickets[keyTicket] = (Ticket) this
    }

    void loadValues(Map<String, String> attrs) {
        if (attrs == null) return
        if (attrs.keyTicket) setKeyTicket(attrs.keyTicket)
        if (attrs.subTicketIdentifier) subTicketIdentifier = attrs.subTicketIdentifier
        getExt().loadValues(attrs)
    }

    Map<String, String> getValuesAsMap() {
        Map<String, String> values = [keyTicket: keyTicket, subTicketIdentifier: subTicketIdentifier].findAll { it.value != null }
        values + getExt().getValuesAsMap()
    }

    /**
     * Takes out of this ticket what the given ticket used: its coupons, and of each item its
     * quantity with the matching share of the price; an item used up is removed.
     */
    void consume(Ticket used) {
        used.items.each { Integer seq, Item u ->
            Item item = items[seq]
            if (item == null) return
            if (u.qty >= item.qty) {
                items.remove(seq)
                return
            }
            item.xprice -= item.xprice * u.qty / item.qty
            item.qty -= u.qty
        }
        used.coupons.keySet().each { coupons.remove(it) }
    }

    void cloneExtAttributes(Ticket copy) {
        getExt().cloneExtAttributes(copy.getExt())
        [items: copy.items, coupons: copy.coupons, loyaltycards: copy.loyaltycards].each { String name, Map copies ->
            ((Map) this[name]).each { k, EntityBase e -> if (copies[k] != null) e.copyExtTo((EntityBase) copies[k]) }
        }
        if (customer != null && copy.customer != null) customer.copyExtTo(copy.customer)
    }
}
