/*
 * Balance of one configured limit on one ticket.
 */
package engine.benefit

class LimitStatus implements Serializable {
    String key
    String limitType
    double limit
    double balance
}
