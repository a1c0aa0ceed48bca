/*
 * Event of a ticket; its attributes beyond sequence and external id come from its extension.
 */
package catalog.base

abstract class EventBase extends EntityBase {
    String getEntityName() { 'Event' }
}
