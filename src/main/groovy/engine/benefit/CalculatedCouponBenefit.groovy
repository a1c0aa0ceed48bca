/*
 * Computes a coupon amount for each discountable ticket item and reports the totals. fixNaming
 * reads additionalAttributes to choose the amount mode and the factor, so it must run before
 * process; otherwise a percentage coupon keeps factor 0 and nothing is granted. process prices
 * each item by the chosen mode and runs each positive, finite amount through the limit checks on a
 * temporary apply. Only items that pass the check produce an apply, which carries the checked
 * amount. responseArgs and addAdditionalData sum those amounts, divide by qty, and format the
 * result for output.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply
import engine.response.CalculatedCouponBenefitApply

import groovy.transform.CompileStatic

import java.util.logging.Level
import java.util.logging.Logger

@CompileStatic
class CalculatedCouponBenefit extends BenefitBase {

    String couponId = ''

    /**
     * A fraction in percentage mode (15 becomes 0.15), an absolute amount in fixed mode, and 0 in
     * external mode, where it is not used.
     */
    double factor = 0

    // a nivel de beneficio
    String amountApplicationType = PERCENTAGE_TYPE

    final String PERCENTAGE_TYPE = 'percentage'

    final String AMOUNT_TYPE = 'fixedAmount'

    final String EXTERNAL_TYPE = 'externalAmount'

    final String VALUE_PARAMETER = 'calculatedCouponValue'

    private static transient final Logger log = Logger.getLogger('engine.benefit.CalculatedCouponBenefit')

    CalculatedCouponBenefit() {
        benefitType = 'CalculatedCouponBenefit'
        // Maps the incoming attribute key couponid to couponId in the inherited renames map.
        renames = [couponid: 'couponId']
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        args.amount = Configuration.format(calculateAmount(benefitAppliedElements))
        return args
    }

    /**
     * Sums amountForCoupon over the applies and divides by qty, or by 1 when qty is null or zero.
     * For example, applies of 30 and 20 with qty 2 give 25.
     */
    double calculateAmount(List<BenefitApply> benefitAppliedElements) {
        double prorrated = qty ? qty.toDouble() : 0
        if (prorrated == 0) {
            prorrated = 1
        }
        return (benefitAppliedElements.sum { BenefitApply apply -> (apply as CalculatedCouponBenefitApply).getAmountForCoupon() } as Double) / prorrated
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> res = []

        String uuid = UUID.randomUUID().toString()

        // The same uuid tags the ticket and every apply made here, so the results can be grouped
        // together.
        ticket.benefitGroup = uuid
        Double couponAmountResult = 0.0d

        // Se resetean los acumulados porque pueden existir varios beneficios limitados. Por eso, se hace el reset de los acumulados en cada uno.
        // Sobreescribo la variable de limites alcanzados a false porque, si se vuelve a procesar el mismo beneficio por otro ticket, la variable retorna el valor anteriormente seteado.
        // La variable debe estar siempre en false al procesar aca porque no se alcanzo ningun limite.
        CacheDataManager.prepareInfoLimitsByBenefit(this, ticket)
        limitApplied = false
        getBenefitSet(ticket).each { Item it ->
            if (it?.discountable == 'true') {
                // Original-price mode rebuilds the line total from the unit price, for example
                // 12.5 * 2 = 25. The other mode uses the item's xprice.
                double xpToUse = applicationPriceType == 'original-price' ? (it.unitXPriceOriginal * it.qty) : it.xprice
                // Reset for each item, so a rejected item cannot carry over the previous item's
                // amount.
                couponAmountResult = 0.0d
                if (amountApplicationType == AMOUNT_TYPE) {
                    couponAmountResult = factor
                } else if (amountApplicationType == EXTERNAL_TYPE) {
                    couponAmountResult = it.getCalCouponVal()
                } else {
                    // Percentage mode: a line of 25 with factor 0.1 gives 2.5.
                    couponAmountResult = xpToUse * factor
                }
                // Solo se otorga el cupon si el monto obtenido es valido.
                if (couponAmountResult > 0.0 && couponAmountResult < Double.MAX_VALUE) {
                    // Se usa un BenefitApply temporal para realizar el chequeo de acumulados y limites, manteniendo el BenefitApply original con los valores sin modificar segun corresponda.
                    CalculatedCouponBenefitApply tempBenefitApply = new CalculatedCouponBenefitApply()
                    tempBenefitApply.setValue(couponAmountResult)
                    tempBenefitApply.setAmountForCoupon(couponAmountResult)
                    checkPartialAccumulatedLimits(tempBenefitApply, ticket)
                    if (tempBenefitApply.getPerformApply()) {
                        CalculatedCouponBenefitApply apply = new CalculatedCouponBenefitApply()
                        apply.setBenefit(this)
                        apply.group = uuid
                        apply.seq = it.sequence
                        apply.qty = it.qty
                        apply.magnitude = it.magnitude
                        apply.xprice = xpToUse
                        // Takes the value left on the temporary apply after the limit check, so
                        // any change the check made is the amount that gets recorded.
                        apply.amountForCoupon = tempBenefitApply.getValue()
                        apply.setSubTicketIdentifier(ticket.getSubTicketIdentifier())
                        res << apply
                    }
                } else if (log.isLoggable(Level.WARNING)) {
                    // A missing sequence is logged as an empty string.
                    def sequence = it.sequence
                    log.warning("No se otorga el cupÃ³n para el item seq=${sequence ? sequence : ''} ya que se obtuvo un valor de monto invÃ¡lido.")
                }
            }
        }
        res
    }


    @Override
    void fixNaming() {
        super.fixNaming()
        String aaType = additionalAttributes['amountApplicationType']
        // Legacy attributes have no amountApplicationType but a 'percentage' key, whose value is
        // read as a percent.
        if (aaType == null && additionalAttributes.containsKey(PERCENTAGE_TYPE)) {
            // formato anterior
            aaType = PERCENTAGE_TYPE
            factor = Double.parseDouble(additionalAttributes[PERCENTAGE_TYPE] as String) / 100
        } else {
            // The percentage and fixed modes both read calculatedCouponValue. Only percentage
            // divides it by 100.
            if (aaType == PERCENTAGE_TYPE) {
                //Percentage
                factor = Double.parseDouble(additionalAttributes[VALUE_PARAMETER] as String) / 100
            } else if (aaType == AMOUNT_TYPE) {
                //Fixed Amount
                factor = Double.parseDouble(additionalAttributes[VALUE_PARAMETER] as String)
            } else if (aaType == EXTERNAL_TYPE) {
                factor = 0
            } else {
                // An unknown or missing type falls back to percentage with factor 0. process then
                // computes 0, which fails the > 0 check, so no coupon is granted.
                aaType = PERCENTAGE_TYPE
                factor = 0
            }
        }
        amountApplicationType = aaType
        if (additionalAttributes.containsKey('couponId')) {
            couponId = additionalAttributes['couponId']
        }
    }

    @Override
    void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
        super.addAdditionalData(applies, additionalData)
        // Both keys receive the same per-qty amount that calculateAmount computes.
        additionalData.amount = Configuration.format(calculateAmount(applies))
        additionalData.amountCoupon = Configuration.format(calculateAmount(applies))
    }
}
