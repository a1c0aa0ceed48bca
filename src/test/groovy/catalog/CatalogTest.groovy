/*
 * Checks catalog behaviour. Saved original values are kept per ticket key for each item. A cloned
 * ticket is independent of its source, and consume takes the used copy's quantity out of the
 * ticket. A redeem list stores its sku in lower case. The cache is stopped after each test.
 */
package catalog

import cache.CacheDataManager
import cache.Configuration
import org.junit.After
import org.junit.Test
import redeem.CatalogRedeemList

import static org.junit.Assert.*

class CatalogTest {
    @After
    void clearCache() { CacheDataManager.stop() }

    @Test
    void originalValuesArePerTicketAndItem() {
        Item first = new Item(sequence: 1)
        Item second = new Item(sequence: 2)
        first.saveOriginalValues('t1', [xprice: '10'])
        second.saveOriginalValues('t1', [xprice: '20'])
        assertEquals([xprice: '10'], first.getOriginalValues('t1'))
        assertEquals([xprice: '20'], second.getOriginalValues('t1'))
        assertNull(first.getOriginalValues('t2'))
    }

    @Test
    void clonedTicketIsADeepCopyAndConsumeTakesOutTheUsedQuantity() {
        Configuration.load('src/main/config/engine.xml')
        Ticket ticket = new Ticket(keyTicket: 'clone-1')
        ticket.items[1] = new Item(sequence: 1, qty: 4, xprice: 40)
        ticket.items[2] = new Item(sequence: 2, qty: 1, xprice: 5)
        Ticket copy = ticket.cloneTicket()
        copy.items[1].qty = 1
        copy.items.remove(2)
        assertEquals(4d, ticket.items[1].qty, 0d)
        assertEquals(2, ticket.items.size())

        // The copy holds 1 of item 1's 4 units and no item 2. Consuming it leaves 3 units, scales
        // xprice 40 down to 30, and keeps item 2.
        ticket.consume(copy)
        assertEquals(3d, ticket.items[1].qty, 0d)
        assertEquals(30d, ticket.items[1].xprice, 0.001d)
        assertEquals(2, ticket.items.size())
    }

    @Test
    void redeemListKeepsItsSkuInLowerCase() {
        CatalogRedeemList list = new CatalogRedeemList()
        list.setSku('AB12')
        assertEquals('ab12', list.sku)
    }
}
