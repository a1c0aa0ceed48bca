/*
 * Order in which a benefit walks the ticket's items.
 */
package engine.benefit

enum OrderCriteria {
    MoreExpensiveFirst
}
