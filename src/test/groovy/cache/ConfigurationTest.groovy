/*
 * Tests Configuration against the example engine.xml. A good load fills in the server ports, the
 * limits, number formatting and the map template. A missing or broken file throws
 * ConfigurationException and leaves the configuration marked as not loaded. Extension attributes
 * declared in a separate XML file reach items, tickets and their clones. Configuration holds
 * static state, so each test loads the file it needs first.
 */
package cache

import catalog.Item
import catalog.Ticket
import exceptions.ConfigurationException
import org.junit.Test

import static org.junit.Assert.*

class ConfigurationTest {
    static final String EXAMPLE = 'src/main/config/engine.xml'

    /** Loads the example config with its extensionXml replaced by the given extension XML text. */
    static void loadWithExtension(String extensionXml) {
        // Copies the example into a temporary directory and rewrites its >extension.xml< text to
        // point at ext.xml instead, so only the given extension is used.
        File dir = File.createTempDir()
        new File(dir, 'ext.xml').text = extensionXml
        new File(dir, 'engine.xml').text = new File(EXAMPLE).text.replace('>extension.xml<', '>ext.xml<')
        Configuration.load(new File(dir, 'engine.xml').path)
    }

    @Test
    void exampleConfigLoadsSettingsAndLimits() {
        Configuration.load(EXAMPLE)
        assertTrue(Configuration.isLoadedOk())
        assertEquals(9090, Configuration.serverSocket)
        assertEquals(9091, Configuration.serverRest)
        assertEquals([type: 'points', amount: 500d], Configuration.limits.pointsPerTicket)
        // Formatting keeps two decimals (12.345 gives 12.35), and point rounding takes a half up
        // (12.5 gives 13).
        assertEquals('12.35', Configuration.format(12.345d))
        assertEquals(13d, Configuration.roundPoint(12.5d), 0d)
        assertTrue(Configuration.mapTemplate.contains('class Map_%1$s extends Map_%10$s'))
    }

    @Test
    void missingOrBrokenConfigFailsAndIsNotLoaded() {
        // A good load comes first, so the later isLoadedOk false shows that a failed load clears
        // an earlier success.
        Configuration.load(EXAMPLE)
        ConfigurationException missing = assertThrows(ConfigurationException) { Configuration.load('/no/such/engine.xml') }
        assertTrue(missing.message.contains('/no/such/engine.xml'))
        assertFalse(Configuration.isLoadedOk())
        // Truncated XML must also throw and leave the configuration not loaded.
        File broken = File.createTempFile('engine', '.xml')
        broken.text = '<configuration><server'
        assertThrows(ConfigurationException) { Configuration.load(broken.path) }
        assertFalse(Configuration.isLoadedOk())
    }

    @Test
    void extensionAttributesCarryOnItemsAndTicketsAndClones() {
        loadWithExtension('''<extension>
  <item>
    <attribute><name>brand</name><type>string</type><defaultvalue></defaultvalue></attribute>
    <attribute><name>weightClass</name><type>int</type><defaultvalue>1</defaultvalue></attribute>
    <attribute><name>price2</name><type>double</type></attribute>
    <attribute><name>2bad</name><type>string</type><defaultvalue>x</defaultvalue></attribute>
  </item>
  <header><attribute><name>channel</name><type>string</type><defaultvalue>store</defaultvalue></attribute></header>
</extension>''')
        // 2bad starts with a digit and is expected to be left out of the values. weightClass shows
        // its default as the string '1' before any load.
        Item item = new Item(sequence: 1)
        Map<String, String> defaults = item.valuesAsMap
        assertEquals('1', defaults.weightClass)
        assertFalse(defaults.containsKey('2bad'))
        item.loadValues([qty: '2', xprice: '10.5', brand: 'acme', weightClass: '3', price2: '1.5'])
        assertEquals(2d, item.qty, 0d)
        Map<String, String> values = item.valuesAsMap
        assertEquals('acme', values.brand)
        assertEquals('3', values.weightClass)
        assertEquals(1.5d, values.price2 as double, 0d)

        Ticket ticket = new Ticket(keyTicket: 'ext-1')
        assertEquals('store', ticket.valuesAsMap.channel)
        ticket.loadValues([channel: 'web'])
        ticket.items[1] = item
        Ticket copy = ticket.cloneTicket()
        assertEquals('web', copy.valuesAsMap.channel)
        assertEquals('acme', copy.items[1].valuesAsMap.brand)
        // Changing the copy's brand leaves the original item at acme, so cloneTicket copies items
        // and their extension values rather than sharing them.
        copy.items[1].loadValues([brand: 'other'])
        assertEquals('acme', ticket.items[1].valuesAsMap.brand)
    }
}
