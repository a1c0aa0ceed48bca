/*
 * The body of a console answer.
 */
package transactions

class ConsoleRemoteResponse {
    String content
}
