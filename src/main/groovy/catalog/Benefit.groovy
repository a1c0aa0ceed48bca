/*
 * Concrete catalog type that adds nothing to ExternalBenefitBase; @AutoClone generates its
 * clone().
 */
package catalog

import catalog.base.ExternalBenefitBase

import groovy.transform.AutoClone

import java.util.logging.Logger

@AutoClone
class Benefit extends ExternalBenefitBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Benefit.class.name)

}
