/*
 * Concrete event type over EventBase; Groovy generates its clone() and toString().
 */
package catalog

import catalog.base.EventBase

import groovy.transform.AutoClone
import groovy.transform.ToString

import java.util.logging.Logger

@ToString
@AutoClone
class Event extends EventBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Event.class.name)

}
