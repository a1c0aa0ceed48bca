/*
 * Picks, ticket by ticket, the most valuable promotion results from a set of candidate promotions,
 * and applies them one at a time until no candidate yields a benefit. evaluate first runs the
 * child functions with limits ignored. From their step results it records how many units each
 * promotion benefited in total, and holds that as a per-promotion ceiling in benefitMax. It then
 * keeps asking getMaxBenefitPromotion for the best candidate, consumes its items and coupons from
 * the ticket through removeFromContext, counts its units against the ceiling and stores it as a
 * step. Redeem options and limits are settled at the end, and the ticket saved on entry is
 * restored.
 */
package engine.evaluation

import cache.CacheDataManager
import cache.Configuration

import catalog.Coupon
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase

import engine.benefit.CalculatedCouponApplicationBenefit
import engine.benefit.ContractPercentageDiscountBenefit
import engine.benefit.LimitStatus
import engine.benefit.NewPriceBenefit
import engine.benefit.RedeemWithOptionsBenefit
import engine.evaluation.maxDiscountCombined.TopBenefit
import engine.promotion.ModularPromotion
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import groovy.transform.PackageScope
import groovy.transform.Synchronized
import groovy.util.logging.Log

@Log
class MaxDiscountCombined extends FunctionBase {

    /**
     * Keyed by promotion nro: max is the unit count the children granted that promotion, and
     * actual is the units granted so far in the selection loop. A promotion with no entry here has
     * no ceiling.
     */
    Map<String, TopBenefit> benefitMax = [:]
    /**
     * Version tag written to the log at the start of each evaluate.
     */
    static String version = "1.0.0.2"
    /**
     * Children run in the order given, each receiving the list returned by the previous one.
     */
    MaxDiscountCombined(FunctionBase... children){
        getChildren().addAll(children)
    }

    /**
     * Serializes evaluate on this instance, since benefitMax is cleared and refilled by each call
     * and read throughout it.
     */
    @Synchronized
    @Override public List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try{
            log.info("Evaluando con la v de MaxDiscountCombined Nro: " + version)

            optionalApplies.each {
                it.saveStepPromotionApplies()
            }

            // saveConsumeOriginalTicket pairs with restoreConsumeTicket at the end of this method,
            // and both snapshots are taken before any child mutates the tickets.
            optionalApplies.each {
                it.saveConsumeOriginalTicket()
            }

            // Limits are ignored while the children run, so the ceilings in benefitMax come from
            // unrestricted results; checkForLimits turns the flag off again before the final limit
            // check.
            optionalApplies.each {
                it.ticket.hasToIgnoreLimits = true
            }

            children.each { optionalApplies = it.evaluate(optionalApplies) }
            // Must follow the children, because the ceilings are read from the step results they
            // produced.
            fillBenefitMaxMap(optionalApplies)

            optionalApplies.each {
                it.saveStepPromotionAppliesInMaxDiscountAllApply()
            }

            // The loop ends only after a full pass in which no ticket got a candidate; any hit
            // sets the flag, so every ticket is tried again against its reduced state.
            Boolean canConsume = true
            while(canConsume){ // Evaluar cada ticket original contra todas las promociones
                canConsume = false
                // Combinar cada ticket original con cada una de las promociones
                optionalApplies.each { apply ->
                    List maxPromotionApplyList = getMaxBenefitPromotion(apply)
                    if(maxPromotionApplyList != null && maxPromotionApplyList.size() > 0) {
                        canConsume = true
                        if(maxPromotionApplyList.size() == 1){
                            PromotionApply maxPromotionApply = maxPromotionApplyList[0]
                            // The winner is consumed before it is counted, because
                            // removeFromContext may trim its benefit elements and only the kept
                            // units should count against the ceiling.
                            removeFromContext(maxPromotionApply, apply.ticket)
                            checkForMaxApply(maxPromotionApply)
                            addStepPromotionApply(apply, maxPromotionApply)
                            // Only ends this closure call; the pass continues with the next
                            // ticket.
                            return
                        }
                        // compare sequences and exclude the one with the lower value
                        compareSequencesAndExcludeMinDiscount(maxPromotionApplyList[0], maxPromotionApplyList[1])
                        // Two results come back only when two non-combo results tie on relevance;
                        // after the per-sequence split either may have lost every element and is
                        // then skipped.
                        if(maxPromotionApplyList[0].benefitAppliedElements.size() > 0) {
                            removeFromContext(maxPromotionApplyList[0], apply.ticket)
                            checkForMaxApply(maxPromotionApplyList[0])
                            addStepPromotionApply(apply, maxPromotionApplyList[0])
                        }
                        if(maxPromotionApplyList[1].benefitAppliedElements.size() > 0) {
                            removeFromContext(maxPromotionApplyList[1], apply.ticket)
                            checkForMaxApply(maxPromotionApplyList[1])
                            addStepPromotionApply(apply, maxPromotionApplyList[1])
                            return
                        }
                    }
                }
            }

            // Limits are applied only here, to the final step results, after every choice has been
            // made.
            optionalApplies.each { checkForApplyInRedeemWithOptionsAndCheckLimits(it)}
            optionalApplies.each { it.combineStepPromotionApplies() }

            optionalApplies.each {op-> op.restoreConsumeTicket() }

            return optionalApplies
        } catch (Exception ex) {
            log.severe("MaxDiscountCombined.evaluate->" + ex.message)
            throw ex
        }
    }

    @PackageScope final void checkForApplyInRedeemWithOptionsAndCheckLimits(OptionalApply oa){
        // Balances are rebuilt from scratch for the final results instead of carrying over what
        // candidate evaluation left behind.
        oa.ticket.limitBalances = [:]
        oa.promotionApplies.each { pa ->
            if(pa.isRedeemWithOptions){
                pa.benefitAppliedElements.each { ba ->
                    ((RedeemWithOptionsBenefit)ba.benefit).redeemOptions.each {
                        // Every option of every redeem-with-options benefit ends up marked as
                        // applied.
                        if(!it.value.apply){
                            it.value.apply = true
                        }}}}
            // Runs for every promotion apply, whether or not it has redeem options.
            checkForLimits(pa, oa.ticket, oa.original.items)
        }
    }

    @PackageScope final void checkForMaxApply(PromotionApply maxPromotionApply){
        if(benefitMax.containsKey(maxPromotionApply.promotionBase.nro)) {
            // Example: kept elements of 2 and 1 units raise actual from 3 to 6.
            double benefitedQty = maxPromotionApply.benefitAppliedElements.sum { it.qty }
            benefitMax[maxPromotionApply.promotionBase.nro].actual += benefitedQty
        }
    }

    @PackageScope final void checkForLimits(PromotionApply promotionApply, Ticket ticket, Map<Integer, Item> items){
        Set notApplyBenefits = []

        // Turned off so the limit checks below take effect.
        ticket.hasToIgnoreLimits = false
        // Count-type limits are checked once per benefit number using the first element of each
        // group; when the limit is reached only that first element is queued, and the rest of the
        // group is judged by performApply below.
        promotionApply.benefitAppliedElements.groupBy { it.benefit.benefitNumber }.
        each {benefitGroup ->
            BenefitApply firstApply = benefitGroup.value[0]
            CacheDataManager.prepareInfoLimitsByBenefit(firstApply.benefit, ticket)
            if (firstApply.benefit.hasCountTypeLimit && firstApply.benefit.isCountTypeLimited(ticket)) {
                notApplyBenefits.add(firstApply)
            }}

        promotionApply.benefitAppliedElements.each{it ->
            CacheDataManager.prepareInfoLimitsByBenefit(it.benefit, ticket)
            it.benefit.limitBalancesKeys.each{key ->
                LimitStatus lsm = ticket.limitBalances.get(key)
                // Keys with no balance on the ticket are skipped, and count-type limits were
                // handled above, so only the other limit types can cut a value here.
                if (lsm == null) return
                if (!(lsm.limitType in CacheDataManager.countTypeLimits)) {
                    double val = it.value
                    CacheDataManager.verifyApplyValueIsLimited(it, it.benefit, ticket, false)
                    // When the limit lowered the value, the taxed value is recalculated from the
                    // item at the element's sequence.
                    if (it.value != val) {
                        it.benefit.calculateValueWithTaxes(items[it.seq], it)
                    }}}

            if(!it.performApply){
                notApplyBenefits.add(it)
            }
        }

        // Removal waits until here so the list is not changed while it is being iterated.
        notApplyBenefits.each {
            promotionApply.benefitAppliedElements.remove(it)
        }
    }

    /**
     * Merges results of the same promotion nro into one step entry. Combos merge benefit and
     * condition elements unless compatibility mode is on, in which case each combo result is added
     * as its own entry; non-combos merge only benefit elements.
     */
    @PackageScope final void addStepPromotionApply(OptionalApply apply, PromotionApply maxPromotionApply){
        if(maxPromotionApply.isCombo){
            if(!Configuration.isCompatibilityMode()) {
                PromotionApply result = apply.stepPromotionApplies.find {
                    it.promotionBase.nro == maxPromotionApply.promotionBase.nro
                }
                if (result) {
                    maxPromotionApply.benefitAppliedElements.each { ba -> result.benefitAppliedElements.add(ba) }
                    maxPromotionApply.conditionAppliedElements.each { t -> result.conditionAppliedElements.add(t) }
                } else {
                    apply.stepPromotionApplies.add(maxPromotionApply)
                }
            } else {
                apply.stepPromotionApplies.add(maxPromotionApply)
            }
        } else {
            PromotionApply result = apply.stepPromotionApplies.find {
                it.promotionBase.nro == maxPromotionApply.promotionBase.nro
            }
            if(result) {
                maxPromotionApply.benefitAppliedElements.each { ba -> result.benefitAppliedElements.add(ba) }
            } else {
                apply.stepPromotionApplies.add(maxPromotionApply)
            }
        }
    }

    /**
     * Evaluates each pending promotion against the ticket's current state. Returns the winner as a
     * one-element list, two results when two non-combo results tie on relevance, or an empty list
     * when nothing applies.
     */
    public List<PromotionApply> getMaxBenefitPromotion(OptionalApply apply) {
        PromotionApply maxPromotionApply = null
        List applies = []
        List indexToRemove = []
        apply.maxDiscountAllApply.eachWithIndex { ModularPromotion entry, int i ->
            apply.ticket.limitBalances = [:]
            PromotionApply pa = entry.evaluate(apply)
            pa.setIsRedeemWithOptions()
            pa.removeItemsFromRedeemWithOptions(apply.ticket)
            if(pa != null && pa.benefitAppliedElements.size() > 0){
                // Promotions without a ceiling are always candidates.
                if (!benefitMax.containsKey(pa.promotionBase.nro)) {
                    pa.setRelevance()
                    applies.add(pa)
                    return
                }

                // Todos los beneficios otorgan el mismo beneficio, por lo tanto tomo el primero.
                def benefitedQty = pa.benefitAppliedElements[0].qty
                // With more than one condition element, units are summed over the benefit elements
                // of the first condition's group; elements of 1 and 2 units in that group count as
                // 3.
                if(pa.conditionAppliedElements != null && pa.conditionAppliedElements.size() > 1){
                    benefitedQty = pa.benefitAppliedElements.findAll{it.group == pa.conditionAppliedElements[0].benefitGroup}.sum{it.qty}
                }

                // Ni bien se alcanza un beneficio mayor al máximo permitido, no se aplica la promo y pasa a otra promo!
                if(benefitedQty){
                    // Example: max 5 and actual 3 accept a result of 2 units, since 5 is within 5,
                    // but a result of 3 would reach 6 and is left out of this round. A null or
                    // zero quantity is never accepted.
                    double newActual = benefitMax[pa.promotionBase.nro].actual + (benefitedQty as Double)
                    if(newActual <= benefitMax[pa.promotionBase.nro].max) {
                        pa.setRelevance()
                        applies.add(pa)
                    }
                }
                return
            }
            // A promotion that yields no benefit elements is noted for removal from the pending
            // list.
            indexToRemove.add(i)
        }

        if(indexToRemove.size() > 0) {
            apply.maxDiscountAllApply.removeAll(indexToRemove)
        }

        // Highest relevance first.
        applies = applies.sort {a, b -> b.relevance <=> a.relevance}

        if(applies.size() > 0) {
            if (applies.size() == 1) {
                return applies
            }

            // On a full tie of relevance and total discount, a result without redeem options beats
            // one with them. Otherwise the highest recoveryValue among all tied results wins; on
            // equal values the earlier result wins, and index 0 wins if none is positive.
            if(applies[0].relevance == applies[1].relevance && applies[0].totalDiscount == applies[1].totalDiscount){
                if(!applies[0].isRedeemWithOptions && applies[1].isRedeemWithOptions)
                    return [applies[0]]
                if(!applies[1].isRedeemWithOptions && applies[0].isRedeemWithOptions)
                    return [applies[1]]

                Integer maxIndex = 0
                Double maxRecoveryValue = 0d
                Double relevance = applies[0].relevance
                Double totalDiscount = applies[0].totalDiscount

                applies.eachWithIndex { PromotionApply pa, int index ->
                    if (pa.relevance == relevance && pa.totalDiscount == totalDiscount) {
                        double recoveryValue = pa.recoveryValue
                        if (recoveryValue > maxRecoveryValue) {
                            maxIndex = index
                            maxRecoveryValue = recoveryValue
                        }
                    }
                }
                return [applies[maxIndex]]
            }

            applies = applies.sort {a, b -> b.relevance <=> a.relevance}
            PromotionApply pa1 = applies[0]
            PromotionApply pa2 = applies[1]
            ModularPromotion mp = null
            // Scratch apply on a cloned ticket, so the re-evaluation below leaves the real ticket
            // untouched.
            OptionalApply oa = new OptionalApply()
            oa.ticket = apply.ticket.cloneTicket()
            // When one of the top two is a combo, the other promotion is re-evaluated on only the
            // items of the combo's first condition, so both discounts cover the same items. If the
            // non-combo side wins, it is returned as a clone of its original full-ticket result,
            // not the restricted one.
            if(pa1.isCombo || pa2.isCombo){
                if(pa1.isCombo) {
                    PromotionApply paClone = pa2.clone()
                    oa.ticket.items = pa1.conditionAppliedElements[0].items
                    mp = pa2.promotionBase as ModularPromotion
                    pa2 = mp.evaluate(oa)
                    pa2.isCombo = false
                    int maxDiscount = compare(pa1, pa2)
                    // compare returns 1 when pa1's discount is at least pa2's, so a tie goes to
                    // the combo.
                    if (maxDiscount == 1) {
                        maxPromotionApply = pa1
                    } else {
                        maxPromotionApply = paClone
                    }
                } else if(!pa1.isCombo && pa2.isCombo) {
                    PromotionApply paClone = pa1.clone()
                    oa.ticket.items = pa2.conditionAppliedElements[0].items
                    mp = pa1.promotionBase as ModularPromotion
                    pa1 = mp.evaluate(oa)
                    pa1.isCombo = false
                    int maxDiscount = compare(pa1, pa2)
                    // Here pa1 is the re-evaluated non-combo, so a tie keeps its original result.
                    if (maxDiscount == 1) {
                        maxPromotionApply = paClone
                    } else {
                        maxPromotionApply = pa2
                    }
                }
                log.info(maxPromotionApply.promotionBase.name)
            }else if(!pa1.isCombo && !pa2.isCombo){
                // The list is sorted descending, so unequal relevance always yields pa1; equal
                // relevance yields both, for the caller to split by sequence.
                return pa1.relevance == pa2.relevance ? [pa1, pa2] :
                                pa1.relevance <= pa2.relevance ? [pa2] : [pa1]
            }

        }
        return maxPromotionApply ? [maxPromotionApply] : []
    }

    /**
     * Returns 1 when p1's total discount is greater or equal, and 2 when p2's is greater: 30
     * against 25 gives 1, 25 against 30 gives 2. Combo totals are summed over only the first
     * condition's benefit group.
     */
    public int compare(PromotionApply p1, PromotionApply p2){

        if(p1.isCombo)
            p1.sumTotalDiscount(p1.conditionAppliedElements[0].benefitGroup)
        else p1.sumTotalDiscount("")

        if(p2.isCombo)
            p2.sumTotalDiscount(p2.conditionAppliedElements[0].benefitGroup)
        else p2.sumTotalDiscount("")

        return p1.totalDiscount < p2.totalDiscount ? 2 : 1
    }

    /**
     * Takes the chosen result out of the ticket so later rounds cannot reuse its items, price
     * share or coupon balance.
     */
    protected void removeFromContext(PromotionApply pa, Ticket ticket) {
        if(pa.promotionBase instanceof ModularPromotion && pa.promotionBase.hasCombo){ // Combo
            if(pa.conditionAppliedElements.size() > 0) {
                Ticket firstConditionAppliedElement = pa.conditionAppliedElements[0]
                String group = firstConditionAppliedElement.benefitGroup

                // Consumes the first condition's items; any zero-magnitude quantity left with more
                // decimals than configured is rounded to the configured precision.
                ticket.consume(firstConditionAppliedElement)
                ticket.items.each {
                    if(((BigDecimal) it.value.qty).scale() > Configuration.getRoundDecimals() && it.value.magnitude == 0){
                        it.value.qty = Configuration.roundDecimal(it.value.qty)
                    }
                }
                // Only the first condition group is kept in the result; the other groups stay for
                // later rounds.
                pa.conditionAppliedElements = pa.conditionAppliedElements.findAll { it.benefitGroup == group }
                pa.benefitAppliedElements = pa.benefitAppliedElements.findAll { it.group == group }
            }
        }else {
            // Highest value first, so element 0 is the one kept by the trimming below.
            pa.benefitAppliedElements = pa.benefitAppliedElements.sort{ a,b -> b.value <=> a.value }
            if(pa.promotionBase instanceof ModularPromotion) {
                Boolean val = pa.promotionBase.hasBaseAmountOrQtyAsSimpleConditionClosure.call()
                Boolean hasExternalAmount = false
                if(pa.benefitAppliedElements[0].benefit instanceof NewPriceBenefit &&
                        pa.benefitAppliedElements[0].benefit.externalAmount) {
                    hasExternalAmount = true
                }

                boolean hasLimits = false
                if(pa.benefitAppliedElements[0].benefit instanceof ContractPercentageDiscountBenefit &&
                        pa.benefitAppliedElements[0].benefit.additionalAttributes.containsKey("balance")) {
                    hasLimits = pa.benefitAppliedElements[0].benefit.additionalAttributes["balance"] != ""
                }

                // With no base amount or quantity condition, max "-1", no external amount and no
                // non-empty contract balance, only the most valuable element is kept.
                if (!val && pa.benefitAppliedElements[0].benefit.max == "-1" && !hasExternalAmount && !hasLimits) {
                    pa.benefitAppliedElements = [pa.benefitAppliedElements[0]]
                }

                if(pa.benefitAppliedElements[0].benefit instanceof CalculatedCouponApplicationBenefit){
                    // Tracks the remaining amount per coupon id. Example: a 100 coupon and
                    // elements of 60 then 50 leave 40 after the first, then the second is zeroed
                    // and the coupon is queued for removal.
                    Map<Integer, Double> mapCoupon = [:]
                    List couponsToRemove = []
                    pa.benefitAppliedElements.each { ba->
                        CalculatedCouponApplicationBenefit cp = ba.benefit as CalculatedCouponApplicationBenefit
                        cp.usedCoupons.each { Coupon usedCoupon ->
                            if(mapCoupon[usedCoupon.id] == null)
                                mapCoupon[usedCoupon.id] = usedCoupon.amount
                            if(mapCoupon[usedCoupon.id] >= ba.value){
                                mapCoupon[usedCoupon.id] -= ba.value
                                ticket.coupons[usedCoupon.sequence].amount -= ba.value
                            } else {
                                ba.value = 0
                                couponsToRemove.add(usedCoupon.sequence)
                            }
                        }
                    }
                    couponsToRemove.each{ ticket.coupons.remove(it) }
                }

            }
            // Each benefit lowers its item's remaining xprice, and removes the item once the
            // benefit covers it: 100 less 30 leaves 70, while a benefit of 100 removes the item.
            pa.benefitAppliedElements.each{
                Item item = ticket.items[it.seq]
                if(item != null) {
                    if (it.xprice < item.xprice) {
                        item.setNumericValue(ItemBase.XPRICE, item.xprice - it.xprice)
                    } else {
                        ticket.items.remove(item.sequence)
                    }
                }
            }
        }
    }

    /**
     *  Se arma un map con los beneficios aplicados de cada promoción y la cantidad total máxima de cada beneficio.
     */
    protected void fillBenefitMaxMap(List<OptionalApply> optionalApplies) {
        // Rebuilt on each call. Groovy's sum of an empty list is null, so step results without
        // benefit elements get no ceiling. putIfAbsent keeps the first ticket's count when several
        // tickets hold the same promotion.
        benefitMax.clear()
        optionalApplies.each { oa ->
            oa.stepPromotionApplies.each { pa ->
                def benefitedItemsQty = pa.benefitAppliedElements.sum { it.qty }
                if (benefitedItemsQty != null) {
                    String nro = pa.promotionBase.nro
                    TopBenefit benefit = new TopBenefit()
                    benefit.actual = 0D
                    benefit.max = benefitedItemsQty as Double
                    benefitMax.putIfAbsent(nro, benefit)
                }
            }
        }
    }

    /**
     * For each sequence present in both results, drops the lower-valued element. Example: seq 3
     * worth 10 in p1 and 12 in p2 is removed from p1; equal values keep p1's and drop p2's.
     */
    protected void compareSequencesAndExcludeMinDiscount(PromotionApply p1, PromotionApply p2){
        Map<Integer, Double> seqP1 = [:]
        Map<Integer, Double> seqP2 = [:]
        p1.benefitAppliedElements.each { ba ->
            seqP1.put(ba.seq,p1.getBenefitValue(ba, ""))
        }
        p2.benefitAppliedElements.each { ba ->
            seqP2.put(ba.seq, p2.getBenefitValue(ba, ""))
        }
        List seqToDeleteInP1 = [], seqToDeleteInP2 = []
        seqP1.each { Map.Entry<Integer, Double> entry ->
            if (seqP2.containsKey(entry.key)) {
                entry.value >= seqP2[entry.key] ? seqToDeleteInP2.add(entry.key) :
                        seqToDeleteInP1.add(entry.key)
            }
        }
        if (seqToDeleteInP1.size() > 0)
                p1.benefitAppliedElements.removeIf { seqToDeleteInP1.contains(it.seq) }

        if (seqToDeleteInP2.size() > 0)
                p2.benefitAppliedElements.removeIf { seqToDeleteInP2.contains(it.seq) }
    }
}
