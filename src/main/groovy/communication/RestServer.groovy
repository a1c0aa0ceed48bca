/*
 * REST entry of the engine: loads the configuration given as config=PATH, starts the cache and the
 * prefix-group sync, then runs a Jetty server on Configuration.serverRest. No request protocol is
 * defined, so the server has no handlers.
 */
package communication

import cache.CacheDataManager
import cache.Configuration

import org.eclipse.jetty.server.Server

class RestServer {
    static Server jettyServer

    static void main(String[] args) {
        Configuration.load(SocketServer.configPath(args))
        CacheDataManager.start()
        jettyServer = new Server(Configuration.serverRest)
        jettyServer.start()
        jettyServer.join()
    }
}
