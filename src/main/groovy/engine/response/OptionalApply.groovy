/*
 * Holds one candidate way of applying promotions to a ticket: the current step's promotion
 * applies, plus a stack of earlier steps that can be pushed aside and merged back. It also keeps
 * the working ticket next to saved copies so a trial can be undone, with one saved original level
 * and a stack for consume trials. Restoring a ticket carries over the working ticket's limit
 * balances.
 */
package engine.response

import catalog.Ticket
import engine.benefit.BenefitBase
import engine.benefit.OrderCriteria
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase

import groovy.transform.AutoClone

import java.util.logging.Logger

@AutoClone
class OptionalApply {
    List<PromotionApply> stepPromotionApplies=[]

    Stack<List<PromotionApply>> stackStepPromotionApplies=new Stack<List<PromotionApply>>()
    Ticket ticket
    Ticket original

    List<PromotionApply> getPromotionApplies(){
        return stepPromotionApplies
    }

    Stack<Ticket> consumeOriginal=new Stack<Ticket>()
    List<ModularPromotion> maxDiscountAllApply = []
    int tmpId=0

    /**
     * Static, so it is shared by every instance; each combine takes the next number as its group.
     */
    static int globalGroup=0

    private static final Logger log = Logger.getLogger(OptionalApply.class.name)

    /**
     * Keeps only modular promotions with a nonzero summed discount, and switches 'normal' benefit
     * ordering to most-expensive-first for combos, then empties the current step.
     */
    void saveStepPromotionAppliesInMaxDiscountAllApply(){
        maxDiscountAllApply.clear()
        stepPromotionApplies.each{ PromotionApply pa->
            if (!(pa.promotionBase instanceof ModularPromotion)) return
            ModularPromotion mp=pa.promotionBase as ModularPromotion
            pa.sumTotalDiscount('')
            if (pa.totalDiscount==0) return
            if (mp.hasCombo) {
                mp.benefits.each { BenefitBase base ->
                    if (base.orderCriteria=='normal') base.benefitItemsOrderCriteria=OrderCriteria.MoreExpensiveFirst
                }
            }
            maxDiscountAllApply.add(mp)
        }
        this.stepPromotionApplies=[]
    }

    @Override
    boolean equals(Object obj) {
        // True when the other object's current step holds every apply of this one.
        OptionalApply oa=obj as OptionalApply
        return oa.stepPromotionApplies.size()>=stepPromotionApplies.size() && oa.stepPromotionApplies.containsAll(stepPromotionApplies)
    }

    void saveStepPromotionApplies(){
        stackStepPromotionApplies.push(stepPromotionApplies)
        stepPromotionApplies=[]
    }

    /**
     * Reads only saved steps, not the current one; duplicate seqs are kept.
     */
    List<Integer>  findSeqsForApplied(List<PromotionBase> promotions){
        List res=[]
        stackStepPromotionApplies.each { List<PromotionApply> aps->
            aps.each { PromotionApply ap->
                if (ap.promotionBase in promotions)
                    ap.benefitAppliedElements.each { BenefitApply ba->res<<ba.seq }
            }
        }

        return res
    }

    void combineStepPromotionApplies(){

        globalGroup++
        stepPromotionApplies.each {it->it.group=globalGroup}
        // Needs an earlier saveStepPromotionApplies; saved applies come first, then the newly
        // grouped current ones.
        stepPromotionApplies = stackStepPromotionApplies.pop()+stepPromotionApplies

    }

    void restoreTicket(){
        if (original == null) return
        // Taken before the swap so limits used on the working copy still apply to the restored
        // original.
        Set tkLimits=ticket.limitBalances.entrySet()
        ticket = original
        if (tkLimits) {
            ticket.limitBalances.putAll(tkLimits)
        }
        this.original = null
    }

    void saveOriginalTicket(){
        this.original = ticket
        ticket = this.original.cloneTicket() //clone ticket
    }

    void restoreConsumeTicket(){
        Set tkLimits=this.ticket.limitBalances.entrySet()
        Ticket savedTicket=consumeOriginal.pop()
        // A null popped entry keeps the current ticket.
        this.ticket=savedTicket ?: this.ticket
        if (tkLimits&&tkLimits!=this.ticket.limitBalances){
            this.ticket.limitBalances.putAll(tkLimits)
        }
    }

    void saveConsumeOriginalTicket(){
        consumeOriginal.push(ticket)
        ticket = ticket.cloneTicket() //clone ticket
    }

    void sortTicketItems() {
        // Items are ordered by descending xprice of each entry's value.
        ticket.items = ticket.items.sort { a, b -> b.value.xprice <=> a.value.xprice }
    }

}
