/*
 * Concrete customer type that adds nothing to CustomerBase; @AutoClone generates its clone().
 */
package catalog

import catalog.base.CustomerBase

import groovy.transform.AutoClone

import java.util.logging.Logger

@AutoClone
class Customer extends CustomerBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Customer.class.name)

}
