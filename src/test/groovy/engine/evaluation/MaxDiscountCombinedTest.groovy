/*
 * Checks MaxDiscountCombined over Simple promotions of fixed monetary benefits. The ticket has
 * item 1 (xprice 60, original unit price 20) and item 2 (xprice 40). The original ticket is saved
 * before evaluation so the test can check that the ticket comes back restored.
 */
package engine.evaluation

import cache.CacheDataManager
import cache.Configuration
import catalog.Item
import catalog.Ticket
import engine.benefit.MonetaryBenefitBase
import engine.promotion.ModularPromotion
import engine.response.OptionalApply
import engine.response.PromotionApply
import org.junit.After
import org.junit.Before
import org.junit.Test

import static org.junit.Assert.*

class MaxDiscountCombinedTest {
    OptionalApply apply

    @Before
    void ticketOfTwoItems() {
        Configuration.load('src/main/config/engine.xml')
        Ticket ticket = new Ticket()
        // item 1 is priced 20 at its original price, so a benefit on it leaves 40 of it
        ticket.items[1] = new Item(sequence: 1, qty: 1, xprice: 60, unitXPriceOriginal: 20)
        ticket.items[2] = new Item(sequence: 2, qty: 1, xprice: 40, unitXPriceOriginal: 40)
        apply = new OptionalApply(ticket: ticket)
        apply.saveOriginalTicket()
    }

    @After
    void clearCache() { CacheDataManager.stop() }

    static ModularPromotion promotion(String nro, String value, String priceType = null) {
        new ModularPromotion(nro: nro, name: "p$nro", benefits: [new MonetaryBenefitBase(value: value, applicationPriceType: priceType)])
    }

    static Map<String, List> valuesBySeq(List<PromotionApply> applies) {
        applies.collectEntries { [(it.promotionBase.nro): it.benefitAppliedElements.collect { [it.seq, it.value] }] }
    }

    @Test
    void largerDiscountFirstWithinEachPromotionsCeilingThenTheTicketIsRestored() {
        Ticket saved = apply.ticket
        List<OptionalApply> result = new MaxDiscountCombined(new Simple(promotion('1', '30', 'original-price')),
            new Simple(promotion('2', '12'))).evaluate([apply])
        // p1 takes item 2, then item 1 (left at 40); its ceiling of 2 units stops a third use, and
        // p2 gets what remains of item 1
        assertEquals(['1': [[2, 20d], [1, 30d]], '2': [[1, 12d]]], valuesBySeq(result[0].promotionApplies))
        // The result holds the very ticket object passed in, and its prices are back at 60 and 40
        // after both promotions used it.
        assertSame(saved, result[0].ticket)
        assertEquals([60d, 40d], saved.items.values()*.xprice)
    }

    @Test
    void onEqualDiscountsTheResultLeavingMoreToPayWins() {
        ModularPromotion p1 = promotion('1', '30', 'original-price')
        ModularPromotion p2 = promotion('2', '30')
        apply.maxDiscountAllApply = [p1, p2]
        List<PromotionApply> best = new MaxDiscountCombined().getMaxBenefitPromotion(apply)
        // Both promotions grant 30, and the test expects p2 alone to win, not the original-price
        // one.
        assertEquals([p2], best*.promotionBase)
    }
}
