/*
 * TCP entry of the engine: loads the configuration given as config=PATH, starts the cache and the
 * prefix-group sync, then listens on Configuration.serverSocket. No request protocol is defined,
 * so each connection is accepted and closed.
 */
package communication

import cache.CacheDataManager
import cache.Configuration

import exceptions.ConfigurationException

class SocketServer {
    static ServerSocket server

    static String configPath(String[] args) {
        String arg = args.find { it.startsWith('config=') }
        if (arg == null) throw new ConfigurationException('missing argument config=PATH')
        arg.substring('config='.length())
    }

    static void main(String[] args) {
        Configuration.load(configPath(args))
        CacheDataManager.start()
        server = new ServerSocket(Configuration.serverSocket)
        while (!server.closed) {
            try {
                server.accept().close()
            } catch (SocketException ignore) {
            }
        }
    }
}
