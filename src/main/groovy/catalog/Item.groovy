/*
 * Concrete item type over ItemBase; Groovy generates its clone() and toString().
 */
package catalog

import catalog.base.ItemBase

import groovy.transform.AutoClone
import groovy.transform.ToString

import java.util.logging.Logger

@ToString
@AutoClone
class Item extends ItemBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Item.class.name)

}
