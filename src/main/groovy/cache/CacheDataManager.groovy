/*
 * Engine-wide cache: the original attributes of catalog entities per ticket key, the prefix groups
 * per company, and the limit balances that benefits draw from. start() also starts the console
 * client when the configuration names a console URL; stop() stops it and empties the cache.
 */
package cache

import catalog.Ticket

import communication.PromoCentralClient

import engine.benefit.BenefitBase
import engine.benefit.LimitStatus
import engine.response.BenefitApply

import helpers.TicketHelper

import java.util.concurrent.ConcurrentHashMap

class CacheDataManager {
    static Map<String, Map<String, Map<String, String>>> originalAttributes = new ConcurrentHashMap<>()
    static Map<String, Map> prefixGroups = new ConcurrentHashMap<>()
    /**
     * Limit types counted in applications rather than in value.
     */
    static List<String> countTypeLimits = ['count']
    static PromoCentralClient client

    static void start() {
        if (Configuration.consoleUrl) {
            client = new PromoCentralClient(Configuration.consoleUrl, Configuration.consolePollSeconds * 1000L)
            Thread t = new Thread(client, 'PromoCentralClient-Thread')
            t.daemon = true
            t.start()
        }
    }

    static void stop() {
        client?.stop()
        client = null
        originalAttributes.clear()
        prefixGroups.clear()
        TicketHelper.tickets.clear()
    }

    static void saveOriginalAttributes(String keyTicket, String key, Map<String, String> attrs) {
        originalAttributes.computeIfAbsent(keyTicket, { new ConcurrentHashMap<>() }).put(key, new HashMap<>(attrs))
    }

    static Map<String, String> getOriginalAttributes(String keyTicket, String key) {
        originalAttributes[keyTicket]?.get(key)
    }

    static Map getPrefixGroups() { prefixGroups }

    /**
     * Opens on the ticket a balance for each configured limit the benefit names, keeping balances
     * already open, and marks whether the benefit has a count-type limit.
     */
    static void prepareInfoLimitsByBenefit(BenefitBase benefit, Ticket ticket) {
        benefit.hasCountTypeLimit = false
        benefit.limitBalancesKeys.each { String key ->
            Map limit = Configuration.limits[key]
            if (limit == null) return
            ticket.limitBalances.putIfAbsent(key, new LimitStatus(key: key, limitType: limit.type,
                limit: limit.amount as double, balance: limit.amount as double))
            if (limit.type in countTypeLimits) benefit.hasCountTypeLimit = true
        }
    }

    /**
     * Caps the apply's points (points limits) or value (other limits) at each open balance and
     * draws it from the balance; an apply left with nothing is not performed. markLimitApplied
     * records on the benefit that a limit cut it.
     */
    static void verifyApplyValueIsLimited(BenefitApply apply, BenefitBase benefit, Ticket ticket, boolean markLimitApplied) {
        benefit.limitBalancesKeys.each { String key ->
            LimitStatus status = ticket.limitBalances[key]
            if (status == null || status.limitType in countTypeLimits) return
            String field = status.limitType == 'points' ? 'points' : 'value'
            double wanted = apply[field] as double
            if (wanted > status.balance) {
                apply[field] = Math.max(status.balance, 0d)
                if (markLimitApplied) benefit.limitApplied = true
            }
            if ((apply[field] as double) <= 0) apply.performApply = false
            status.balance -= apply[field] as double
        }
    }
}
