/*
 * Checks prefix-group syncing. A PromoCentralClient talks to the console stub over HTTP, and the
 * groups it receives are cached in PrefixGroupManager by company and prefix. A second test drives
 * PrefixGroupRequestStrategy directly. The stub server and the cache are stopped after each test.
 */
package prefixGroup

import cache.CacheDataManager
import communication.PromoCentralClient
import org.junit.After
import org.junit.Test

import static org.junit.Assert.*

class PrefixGroupSyncTest {
    def server

    @After
    void stop() {
        server?.stop(0)
        CacheDataManager.stop()
    }

    @Test
    void groupsFromTheConsoleAreCachedAndTheConsoleIsToldToRemoveThem() {
        Class stub = new GroovyClassLoader().parseClass(new File('stubs/ConsoleStub.groovy'))
        int port = new ServerSocket(0).withCloseable { it.localPort }
        // The stub class and its data file are loaded at run time from the stubs directory,
        // relative to the working directory.
        server = stub.start(new File('stubs/prefix-groups.json'), port)
        PromoCentralClient client = new PromoCentralClient("http://localhost:${port}/console", 1000)

        client.syncPrefixGroups()
        assertEquals(['G1', 'G2'], PrefixGroupManager.instance.getListGroupsFromPrefix('155', '1').toList().sort())
        assertEquals(['G1'], PrefixGroupManager.instance.getListGroupsFromPrefix('300', '1').toList())
        assertEquals([], PrefixGroupManager.instance.getListGroupsFromPrefix('200', '1').toList())
        assertEquals([], PrefixGroupManager.instance.getListGroupsFromPrefix('155', '2').toList())

        client.syncPrefixGroups()
        // The stub sends groups until it sees REMOVE_PREFIX_GROUP and none after, so the codes
        // show the groups acknowledged once and later pending-info requests answered empty.
        assertEquals(['PENDING_INFO', 'REMOVE_PREFIX_GROUP', 'PENDING_INFO', 'PENDING_INFO'], stub.requests*.code)
        assertTrue(stub.requests.every { it.type == 'PREFIX_GROUP' })
    }

    @Test
    void emptyRangeRemovesAGroupAndBadJsonGivesNoRequest() {
        PrefixGroupRequestStrategy strategy = PrefixGroupRequestStrategy.instance
        strategy.doProcess(null, new transactions.ConsoleRemoteResponse(content:
            '{"type":"prefix_group","prefixGroupByCompany":{"7":[{"code":"A","prefixRange":[[1,9]]},{"code":"B","prefixRange":[[5,5]]}]}}'))
        strategy.doProcess(null, new transactions.ConsoleRemoteResponse(content:
            '{"type":"PREFIX_GROUP","prefixGroupByCompany":{"7":[{"code":"B","prefixRange":[]}]}}'))
        // The second answer gives B an empty range, which removes it, so prefix 5 is left only in
        // A's range 1 to 9.
        assertEquals(['A'], PrefixGroupManager.instance.getListGroupsFromPrefix('5', '7').toList())
        // Truncated JSON yields null, so no next request is sent.
        assertNull(strategy.doProcess(null, new transactions.ConsoleRemoteResponse(content: '{"type":')))
    }
}
