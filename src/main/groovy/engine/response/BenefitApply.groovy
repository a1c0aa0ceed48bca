/*
 * What one benefit grants on one ticket item: the item's sequence, quantity, magnitude and price
 * used, the money value and points granted, the staggered step value in force (0 when none), and
 * whether the apply is still performed after the limit checks.
 */
package engine.response

import engine.benefit.BenefitBase

class BenefitApply {
    BenefitBase benefit
    String group
    Integer seq
    double qty
    double magnitude
    double xprice
    double value
    double points
    double staggeredValue
    boolean performApply = true
    String subTicketIdentifier
}
