/*
 * Benefit whose applies are optional: an item it grants nothing on gets no apply.
 */
package engine.benefit

import catalog.Ticket

import engine.response.BenefitApply

class BenefitWithOptionalApplies extends BenefitBase {

    @Override
    List<BenefitApply> process(Ticket ticket) {
        super.process(ticket).findAll { it.value || it.points }
    }
}
