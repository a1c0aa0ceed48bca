/*
 * Builds console requests.
 */
package transactions

@Singleton
class ConsoleRequestFactory {
    ConsoleRequest makeRequest(String code, String type, String payload) {
        new ConsoleRequest(code: code, type: type, payload: payload)
    }

    ConsoleRequest makePendingInfoRequest(String type) {
        makeRequest(ConsoleRequest.PENDING_INFO, type, '')
    }
}
