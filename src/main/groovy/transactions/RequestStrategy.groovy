/*
 * Handles one kind of console answer and gives the next request to send to the console, or null.
 */
package transactions

import communication.PromoCentralClient

interface RequestStrategy {
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse)
}
