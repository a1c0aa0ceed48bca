/*
 * Checks how benefits turn a ticket into per-item applies, listed in item order. The shared ticket
 * has item 1 (2 units, magnitude 1.5, price 30) and item 2 (1 unit, magnitude 0.5, price 90), 120
 * in all. The example configuration supplies the pointsPerTicket and discountPerTicket limits.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket
import engine.response.BenefitApply
import org.junit.After
import org.junit.Before
import org.junit.Test

import static org.junit.Assert.*

class BenefitsTest {
    Ticket ticket

    @Before
    void twoItems() {
        Configuration.load('src/main/config/engine.xml')
        ticket = new Ticket()
        ticket.items[1] = new Item(sequence: 1, qty: 2, magnitude: 1.5, xprice: 30, xpriceOriginal: 30, priceWithTaxes: 30)
        ticket.items[2] = new Item(sequence: 2, qty: 1, magnitude: 0.5, xprice: 90, xpriceOriginal: 90, priceWithTaxes: 90)
    }

    @After
    void clearCache() { CacheDataManager.stop() }

    static List<Double> points(List<BenefitApply> applies) { applies*.points }

    static List<Double> values(List<BenefitApply> applies) { applies*.value }

    static LoyaltyBenefit loyalty(String value, String unit) {
        LoyaltyBenefit benefit = new LoyaltyBenefit(value: value, unit: unit)
        benefit.fixNaming()
        benefit
    }

    @Test
    void loyaltyPointsPerQtyPerMagnitudeAndProratedByPrice() {
        // Per qty gives 2×2=4 and 2×1=2. Per magnitude gives 2×1.5=3 and 2×0.5=1. Per amount
        // splits the 100 points by price share: 30/120 gives 25 and 90/120 gives 75.
        assertEquals([4d, 2d], points(loyalty('2', 'qty').process(ticket)))
        assertEquals([3d, 1d], points(loyalty('2', 'magnitude').process(ticket)))
        LoyaltyBenefit prorated = loyalty('100', 'amount')
        List<BenefitApply> applies = prorated.process(ticket)
        assertEquals([25d, 75d], points(applies))
        assertEquals('100', prorated.responseArgs(0, applies).totalpoints)
    }

    @Test
    void percentAndFactorPointsFollowTheItemPrice() {
        PercentLoyaltyBenefit percent = new PercentLoyaltyBenefit(percent: '10')
        assertEquals([3d, 9d], points(percent.process(ticket)))
        assertEquals(12d, percent.totalPoints, 0d)

        ticket.items[2].priceWithTaxes = 100
        FactorLoyaltyBenefit factor = new FactorLoyaltyBenefit(factor: '2')
        // Factor 2 on priceWithTaxes 30 and 100 gives 60 and 200. The total of 260 is kept by the
        // benefit, since responseArgs gets an empty list.
        assertEquals([60d, 200d], points(factor.process(ticket)))
        assertEquals('260', factor.responseArgs(0, []).totalpoints)
    }

    @Test
    void aConfiguredLimitCapsPointsUnlessTheTicketIgnoresLimits() {
        LoyaltyBenefit benefit = loyalty('1000', 'amount')
        benefit.limitBalancesKeys = ['pointsPerTicket']
        // The 1000 points prorate to 250 and 750, but the pointsPerTicket limit of 500 leaves only
        // 250 for item 2. A second run finds the limit spent and yields nothing.
        assertEquals([250d, 250d], points(benefit.process(ticket)))
        assertTrue(benefit.limitApplied)
        assertTrue(benefit.process(ticket).isEmpty())

        Ticket other = new Ticket(hasToIgnoreLimits: true, items: ticket.items)
        assertEquals([250d, 750d], points(benefit.process(other)))
    }

    @Test
    void calculatedCouponPercentageAndFixedAmountWithALimit() {
        CalculatedCouponBenefit percentage = new CalculatedCouponBenefit(additionalAttributes:
            [amountApplicationType: 'percentage', calculatedCouponValue: '10', couponid: 'C9'])
        percentage.fixNaming()
        List<BenefitApply> applies = percentage.process(ticket)
        assertEquals([3d, 9d], applies*.amountForCoupon)
        assertEquals('C9', percentage.couponId)
        assertEquals('12.00', percentage.responseArgs(0, applies).amount)

        CalculatedCouponBenefit fixed = new CalculatedCouponBenefit(limitBalancesKeys: ['discountPerTicket'],
            additionalAttributes: [amountApplicationType: 'fixedAmount', calculatedCouponValue: '60'])
        fixed.fixNaming()
        // Item 3 is marked not discountable and gets no apply. Item 1 takes the full 60, and the
        // discountPerTicket limit leaves 40 for item 2.
        ticket.items[3] = new Item(sequence: 3, qty: 1, xprice: 10, discountable: 'false')
        assertEquals([60d, 40d], fixed.process(ticket)*.amountForCoupon)

        CalculatedCouponBenefit unknown = new CalculatedCouponBenefit(additionalAttributes: [calculatedCouponValue: '10'])
        unknown.fixNaming()
        assertTrue(unknown.process(ticket).isEmpty())
    }

    @Test
    void redeemPointsFromCardsIsCappedAtTheItemsPrice() {
        ticket.loyaltycards[1] = new Loyaltycard(type: 'club', originalAmount: 1000)
        ticket.loyaltycards[2] = new Loyaltycard(type: 'club', originalAmount: 1000)
        ticket.loyaltycards[3] = new Loyaltycard(type: 'other', originalAmount: 1000)
        RedeemPointsBenefit benefit = new RedeemPointsBenefit(type: 'club', factor: '10')
        // At factor 10, prices 30 and 90 take 300 and 900 points, 1200 in all, drawn from the club
        // cards in order. The first card is emptied, 200 come from the second, and the other-type
        // card is untouched.
        assertEquals([30d, 90d], values(benefit.process(ticket)))
        assertEquals(1200d, benefit.usedPoints, 0d)
        assertEquals([0d, 800d, 1000d], ticket.loyaltycards.values()*.originalAmount)
    }

    @Test
    void aDiscountLimitCutsTheRedeemedValueAndThePointsReportedAsUsed() {
        ticket.loyaltycards[1] = new Loyaltycard(type: 'club', originalAmount: 2000)
        RedeemPointsBenefit benefit = new RedeemPointsBenefit(type: 'club', factor: '10', limitBalancesKeys: ['discountPerTicket'])
        // The 2000 points could cover all 120, but the discount limit cuts item 2 to 70, so only
        // 100×10=1000 points count as used.
        assertEquals([30d, 70d], values(benefit.process(ticket)))
        assertEquals(1000d, benefit.usedPoints, 0d)
    }

    @Test
    void redeemPointsFromTheTicketsCustomer() {
        ticket.keyTicket = 'redeem-1'
        ticket.customer = new Customer(points: 400)
        RedeemPointsBenefit benefit = new RedeemPointsBenefit(type: 'external', factor: '10')
        // Type external draws on the customer: 400 points at factor 10 give 40 of value, split 10
        // and 30 by price, and the customer's points drop to 0.
        assertEquals([10d, 30d], values(benefit.process(ticket)))
        assertEquals(0d, ticket.customer.points, 0d)

        assertEquals([0d, 0d], values(new RedeemPointsBenefit(type: 'external', factor: '10').process(new Ticket(items: ticket.items))))
    }
}
