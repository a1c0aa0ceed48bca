/*
 * Concrete coupon type over CouponBase; Groovy generates its clone() and toString().
 */
package catalog

import catalog.base.CouponBase

import groovy.transform.AutoClone
import groovy.transform.ToString

import java.util.logging.Logger

@ToString
@AutoClone
class Coupon extends CouponBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Coupon.class.name)

}
