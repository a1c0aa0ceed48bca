/*
 * Runs EngineRunner and checks what ServerInformer reports: the listening port while the TCP
 * engine runs, a stopped message after cleanUp, and the not-found error for a missing config. It
 * also checks that SysInfoServlet reads the info file for a given number of days back. The static
 * errorInfo is reset after each test.
 */
package communication.tomee

import cache.Configuration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class EngineRunnerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @After
    void clearError() { EngineRunner.errorInfo = null }

    static boolean accepts(int port) {
        try {
            new Socket('localhost', port).close()
            true
        } catch (IOException ignore) {
            false
        }
    }

    @Test
    void tcpEngineListensOnTheConfiguredPortUntilCleanUp() {
        // Takes a free port from the OS and closes it at once so the engine can bind it. The
        // config copy also drops extensionXml.
        int port = new ServerSocket(0).withCloseable { it.localPort }
        File config = folder.newFile('engine.xml')
        config.text = new File('src/main/config/engine.xml').text
            .replace('socketPort="9090"', "socketPort=\"$port\"").replaceAll(/<extensionXml>.*<\/extensionXml>/, '')
        EngineRunner runner = new EngineRunner(config.path, 'tcp')
        new Thread(runner).start()
        for (int i = 0; i < 100 && !accepts(port); i++) Thread.sleep(100)

        assertTrue(accepts(port))
        assertTrue(new ServerInformer().infoAsHtml.contains("g-engine listening on port: <b>$port</b>"))
        runner.cleanUp()
        assertFalse(accepts(port))
        assertTrue(new ServerInformer().infoAsHtml.contains('g-engine error:  <b>g-engine stopped</b>'))
    }

    @Test
    void aMissingConfigurationIsTheErrorTheInformerShows() {
        new EngineRunner('/nope/engine.xml', 'tcp').run()
        assertFalse(Configuration.isLoadedOk())
        assertTrue(new ServerInformer().infoAsHtml.contains('g-engine error:  <b>configuration file not found: /nope/engine.xml</b>'))
    }

    @Test
    void sysinfoReadsTheFileOfEachDayBack() {
        (1..7).each { folder.newFile("infosys${it}.txt").text = "2026/12/0$it\nheader\n0$it:00|0|0|0|0|0\n" }
        SysInfoServlet.pathSysInfo = folder.root.path
        (0..6).each { int back ->
            Calendar day = Calendar.getInstance()
            day.add(Calendar.DATE, -back)
            String page = new SysInfoServlet().buildResponse("$back", null)
            // Calendar numbers the weekdays Sunday 1 to Saturday 7, and each infosysN.txt holds
            // hour 0N, so each page must come from the file for that day's weekday.
            assertTrue(page.contains("'0${day.get(Calendar.DAY_OF_WEEK)}:00',"))
        }
    }
}
