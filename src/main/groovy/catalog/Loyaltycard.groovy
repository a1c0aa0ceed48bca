/*
 * Concrete loyalty card type over LoyaltycardBase; @AutoClone generates its clone().
 */
package catalog

import catalog.base.LoyaltycardBase

import groovy.transform.AutoClone

import java.util.logging.Logger

@AutoClone
class Loyaltycard extends LoyaltycardBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Loyaltycard.class.name)

}
