/*
 * Concrete payment type over PaymentBase; Groovy generates its clone() and toString().
 */
package catalog

import catalog.base.PaymentBase

import groovy.transform.AutoClone
import groovy.transform.ToString

import java.util.logging.Logger

@ToString
@AutoClone
class Payment extends PaymentBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Payment.class.name)

}
