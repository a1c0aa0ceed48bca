/*
 * Runs either the TCP socket server or the REST server on its own thread, handing it the config
 * path as a single "config=" argument, and later shuts down whichever one was chosen along with
 * the cache manager. The mode and the last error live in static fields shared by all runners.
 * Shutdown expects run() to have started a server, and any failure is only logged.
 */
package communication.tomee

import java.util.logging.Level
import java.util.logging.Logger

class EngineRunner implements Runnable {
    private String configXmlPath
    /**
     * Starts out as TCP and is only ever switched to false, never back to true.
     */
    public static boolean engineModeTcp = true
    public static String errorInfo = null
    private static final transient Logger log = Logger.getLogger(EngineRunner.class.getCanonicalName())

    EngineRunner(String configXmlPath, String engineMode) {
        this.configXmlPath = configXmlPath
        // Any mode containing "rest", in any case, selects REST. Null or any other value keeps the
        // current setting.
        if(engineMode != null && engineMode.toLowerCase().contains("rest")) {
            engineModeTcp = false
        }
    }

    void run() {
        String[] args = new String[1]
        args[0] = "config=$configXmlPath"
        try {
            if(engineModeTcp) {
                communication.SocketServer.main(args)
            } else {
                communication.RestServer.main(args)
            }
        } catch (Exception e) {
            // The exception message is kept in errorInfo for other code to read, and the thread
            // then ends.
            errorInfo = e.message
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(e.message)
            }
        }
    }

    void cleanUp() {
        // Set before closing so that errorInfo reports a stopped engine rather than a failure.
        errorInfo = "g-engine stopped"
        try { Thread.sleep(100) } catch (Exception ign) {}
        try {
            if(engineModeTcp) {
                communication.SocketServer.getServer().close()
            } else {
                communication.RestServer.getJettyServer().stop()
                communication.RestServer.getJettyServer().destroy()
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(e.message)
            }
        }
        // The cache is stopped in its own try, so a failed server close still lets it stop.
        try {
            cache.CacheDataManager.stop()
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(e.message)
            }
        }
    }
}
