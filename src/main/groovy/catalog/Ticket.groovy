/*
 * Ticket type whose generated clone() deep-copies it through serialization, so every field it
 * holds must be serializable.
 */
package catalog

import catalog.base.TicketBase

import groovy.transform.AutoClone
import groovy.transform.AutoCloneStyle
import groovy.transform.ToString

import java.util.logging.Logger

@ToString
@AutoClone(style = AutoCloneStyle.SERIALIZATION)
class Ticket extends TicketBase implements Serializable, Cloneable {

  private static final transient Logger log = Logger.getLogger(Ticket.class.name)

  /**
   * The copy comes from clone(), and TicketBase's cloneExtAttributes then receives it.
   */
  Ticket cloneTicket() {
    Ticket t = this.clone()
    super.cloneExtAttributes(t)
    t
  }

}
