/*
 * Base of the benefits a promotion grants. process walks the benefit set (the ticket's items, in
 * the benefit's item order) and calls calculateProportionalAppliedValue for each item with the
 * price to use; prorrateable benefits also get the sum of the set's prices and the part of it
 * before the item, so a total spreads over the items in proportion to their price. Limits come
 * from the configuration: the benefit names their keys in limitBalancesKeys, and while the ticket
 * does not ignore limits each apply is checked against the ticket's balances.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

class BenefitBase {
    String benefitType
    String value
    String unit
    String type
    String max = '-1'
    String qty
    /**
     * Attribute keys renamed by fixNaming: received name to the name the benefit reads.
     */
    Map<String, String> renames = [:]
    Map<String, String> additionalAttributes = [:]
    boolean isProrrateable = false
    /**
     * 'original-price' prices an item from its unit original price; anything else uses xprice.
     */
    String applicationPriceType
    String orderCriteria = 'normal'
    OrderCriteria benefitItemsOrderCriteria
    Integer benefitNumber
    boolean limitApplied = false
    boolean hasCountTypeLimit = false
    List<String> limitBalancesKeys = []
    /**
     * Staggered steps: the step value of the highest threshold the benefit set's price reaches.
     */
    Map<Double, Double> staggeredSteps = [:]

    List<BenefitApply> process(Ticket ticket) {
        CacheDataManager.prepareInfoLimitsByBenefit(this, ticket)
        limitApplied = false
        List<Item> items = getBenefitSet(ticket)
        double staggered = calculateStaggeredStepValue(ticket) ?: 0d
        double xpSum = items.sum(0d) { priceToUse(it) } as double
        double xpPartial = 0
        List<BenefitApply> result = []
        items.each { Item item ->
            double xp = priceToUse(item)
            BenefitApply apply = new BenefitApply(benefit: this, group: ticket.benefitGroup, seq: item.sequence,
                qty: item.qty, magnitude: item.magnitude, xprice: xp, staggeredValue: staggered,
                subTicketIdentifier: ticket.subTicketIdentifier)
            calculateProportionalAppliedValue(apply, item, xp, isProrrateable ? xpSum : xp, isProrrateable ? xpPartial : 0d, ticket)
            xpPartial += xp
            if (apply.performApply) result << apply
        }
        result
    }

    double priceToUse(Item item) {
        applicationPriceType == 'original-price' ? item.unitXPriceOriginal * item.qty : item.xprice
    }

    /**
     * A benefit that grants no value of its own per item only checks the limits.
     */
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    List<Item> getBenefitSet(Ticket ticket) {
        List<Item> items = new ArrayList<Item>(ticket.items.values())
        if (benefitItemsOrderCriteria == OrderCriteria.MoreExpensiveFirst) items.sort { a, b -> b.xprice <=> a.xprice }
        items
    }

    Double calculateStaggeredStepValue(Ticket ticket) {
        if (!staggeredSteps) return null
        double total = getBenefitSet(ticket).sum(0d) { priceToUse(it) } as double
        staggeredSteps.findAll { it.key <= total }.max { it.key }?.value
    }

    Double getTotalBenefitStaggered(Ticket ticket) {
        calculateStaggeredStepValue(ticket)
    }

    double getTotalBenefit(Ticket ticket) {
        getTotalBenefitStaggered(ticket) ?: (value ? value.toDouble() : 0d)
    }

    void fixNaming() {
        renames.each { String from, String to ->
            if (additionalAttributes.containsKey(from)) additionalAttributes[to] = additionalAttributes.remove(from)
        }
    }

    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        [index: index, benefitType: benefitType, benefitNumber: benefitNumber, limitApplied: limitApplied,
         items: benefitAppliedElements.collect { BenefitApply ba ->
             Map<String, String> args = [seq: ba.seq as String, qty: Configuration.format(ba.qty)]
             addAdditionalArgsToBenefitApply(ba, args)
             args
         }]
    }

    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        args['value'] = Configuration.format(benefitApply.value)
    }

    void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
        additionalData.putAll(additionalAttributes)
        additionalData['benefitType'] = benefitType
    }

    void checkPartialAccumulatedLimits(BenefitApply benefitApply, Ticket ticket) {
        if (!ticket.hasToIgnoreLimits) CacheDataManager.verifyApplyValueIsLimited(benefitApply, this, ticket, true)
    }

    /**
     * True when a count-type limit of the benefit has no use left; otherwise draws one use.
     */
    boolean isCountTypeLimited(Ticket ticket) {
        List<LimitStatus> counts = limitBalancesKeys.collect { ticket.limitBalances[it] }
            .findAll { it != null && it.limitType in CacheDataManager.countTypeLimits }
        if (counts.any { it.balance < 1 }) return true
        counts.each { it.balance-- }
        false
    }

    /**
     * When the item's tax-inclusive price differs from its original price, turns the value, a
     * tax-inclusive amount, into the item's net share.
     */
    void calculateValueWithTaxes(Item item, BenefitApply benefitApply) {
        if (item != null && item.priceWithTaxes && item.xpriceOriginal != item.priceWithTaxes)
            benefitApply.value = benefitApply.value * item.xpriceOriginal / item.priceWithTaxes
    }
}
