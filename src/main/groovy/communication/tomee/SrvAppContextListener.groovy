/*
 * Starts the engine when the web application starts and stops it when the application ends. On
 * startup it runs the preload hook, then reads the config and system-info paths from context init
 * parameters and fills in a ${...} system property in each. It then starts the engine runner and
 * the informer collector as two threads in one group. On shutdown it asks the runner to close its
 * server and the cache, then interrupts the whole group. Shutdown uses the runner and group
 * created at startup, so contextInitialized must have run first.
 */
package communication.tomee

import java.util.logging.Level
import java.util.logging.Logger

import javax.servlet.ServletContext
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener

@WebListener()
class SrvAppContextListener implements ServletContextListener {
    private ThreadGroup srvThreads
    EngineRunner engineRunner
    ServerInformer.Collector collector
    private static final transient Logger log = Logger.getLogger(SrvAppContextListener.class.getCanonicalName())

    void contextInitialized(ServletContextEvent sce) {
        final ServletContext ctx = sce.getServletContext()
        // Preload failures are logged and swallowed so the engine still starts.
        try {
            // Call the preload extension before the engine starts
            EnginePreloadExtension preLoad = new EnginePreloadExtension()
            preLoad.execute(ctx)
        } catch (Exception pe) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("An exception occurred executing EnginePreloadExtension: " + pe.message)
            }
            pe.printStackTrace()
        }
        String configXmlPath = replaceVariables(ctx.getInitParameter("configXmlPath"))
        String engineMode = ctx.getInitParameter("engineMode")
        // One group lets contextDestroyed interrupt both worker threads with a single call.
        srvThreads = new ThreadGroup("EngineRunnerThreadGroup")
        if (log.isLoggable(Level.WARNING)) {
            log.warning("SrvAppContextListener starting with configXmlPath: $configXmlPath")
        }
        // Engine and collector start in one try, so an exception here skips the collector and is
        // only logged.
        try {
            engineRunner = new EngineRunner(configXmlPath, engineMode)
            Thread engineThread = new Thread(srvThreads, engineRunner, "EngineRunner-Thread")
            engineThread.start()
            String pathSysInfo = replaceVariables(ctx.getInitParameter("pathSysInfo"))
            collector = new ServerInformer.Collector(pathSysInfo)
            Thread collectorThread = new Thread(srvThreads, collector, "InformerCollector-Thread")
            collectorThread.start()
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(ex.message)
            }
        }
    }

    void contextDestroyed(ServletContextEvent servletContextEvent) {
        engineRunner?.cleanUp()
        srvThreads.interrupt()
        log.warning("SrvAppContextListener destroyed")
    }

    // Replaces the first ${name} with the matching system property, trying '.' for '_' and lower case
    String replaceVariables(String str) {
        if(str != null && str.contains('${') && str.contains('}')) {
            // Example: "${CATALINA_BASE}/conf/engine.xml" gives i=0, f=15, var "CATALINA_BASE",
            // ini "" and end "/conf/engine.xml". Lookups try CATALINA_BASE, CATALINA.BASE,
            // catalina_base and then catalina.base.
            int i = str.indexOf('${')
            int f = str.indexOf('}', i + 2)
            // f is searched only after "${", so an earlier "}" doesn't count, and an unclosed
            // placeholder leaves the string unchanged.
            if(i > -1 && f > -1){
                String ini = str.substring(0,i)
                String var = str.substring(i + 2, f)
                String end = str.substring(f + 1)
                String rep = System.getProperty(var)
                if(rep == null){
                    rep = System.getProperty(var.replaceAll('_','.'))
                }
                if(rep == null){
                    rep = System.getProperty(var.toLowerCase())
                }
                if(rep == null){
                    rep = System.getProperty(var.toLowerCase().replaceAll('_','.'))
                }
                // An unknown variable is replaced by nothing, leaving just ini + end.
                if(rep == null){
                    rep = ''
                }
                return ini + rep + end
            }
        }
        // Null input, or input without a closed placeholder, comes back as given.
        return str
    }
}
