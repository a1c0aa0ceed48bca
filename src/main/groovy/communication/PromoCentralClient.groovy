/*
 * Client of the promotion console at the configured URL. Every poll it asks for pending
 * PREFIX_GROUP info, hands the answer to PrefixGroupRequestStrategy and sends the request that
 * comes back (REMOVE_PREFIX_GROUP once groups were loaded, else another pending-info request).
 * Requests are POSTed as JSON; the answer body is the response content.
 */
package communication

import prefixGroup.PrefixGroupRequestStrategy

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.ConsoleRequestFactory

import java.util.logging.Logger

class PromoCentralClient implements Runnable {
    String consoleUrl
    long pollMillis
    private volatile boolean running = true
    private static final transient Logger log = Logger.getLogger(PromoCentralClient.class.name)

    PromoCentralClient(String consoleUrl, long pollMillis) {
        this.consoleUrl = consoleUrl
        this.pollMillis = pollMillis
    }

    ConsoleRemoteResponse send(ConsoleRequest request) {
        HttpURLConnection con = (HttpURLConnection) new URL(consoleUrl).openConnection()
        con.requestMethod = 'POST'
        con.doOutput = true
        con.setRequestProperty('Content-Type', 'application/json')
        con.outputStream.withWriter('UTF-8') { it << request.toJson() }
        new ConsoleRemoteResponse(content: con.inputStream.getText('UTF-8'))
    }

    void syncPrefixGroups() {
        ConsoleRequest pending = ConsoleRequestFactory.instance.makePendingInfoRequest(PrefixGroupRequestStrategy.STRATEGY_TYPE)
        ConsoleRequest next = PrefixGroupRequestStrategy.instance.doProcess(this, send(pending))
        if (next != null) send(next)
    }

    void run() {
        while (running) {
            try {
                syncPrefixGroups()
            } catch (Exception e) {
                log.warning('console ' + consoleUrl + ' not reachable: ' + e.message)
            }
            try { Thread.sleep(pollMillis) } catch (InterruptedException ignore) { return }
        }
    }

    void stop() {
        running = false
    }
}
