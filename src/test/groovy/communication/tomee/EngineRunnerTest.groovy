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
}
