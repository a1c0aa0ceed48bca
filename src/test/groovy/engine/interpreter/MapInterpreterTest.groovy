/*
 * Checks how MapInterpreter turns a map XML file into Groovy class source. This covers the map
 * class with its dates and ordered steps, and the block classes that declare and create promotion
 * fields. It also covers step chunks when maxParts is small, and an empty result with a log entry
 * for XML that does not parse. Templates come from the example configuration loaded before each
 * test.
 */
package engine.interpreter

import cache.Configuration
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.xml.parsers.DocumentBuilderFactory
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import static org.junit.Assert.*

class MapInterpreterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Before
    void loadTemplates() { Configuration.load('src/main/config/engine.xml') }

    MapInterpreter interpreter(String xml) {
        File map = folder.newFile()
        map.text = xml
        // Each map gets its own temp file and the map id m1, which names the generated classes
        // Map_m1 and Map_m1_N.
        new MapInterpreter(map, 'm1')
    }

    static String build(MapInterpreter mi) {
        mi.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder())
    }

    @Test
    void stepsNameTheirPromotionsAndAnUnknownPromotionIsLeftOut() {
        MapInterpreter mi = interpreter('''<map start-date="2026-01-01" end-date="2026-12-31" map-version="3">
  <promotions><promotion name="Two for one" id="1"/><promotion name="Ten off" id="2"/></promotions>
  <conditionBases><conditionBase name="base A"/></conditionBases>
  <evaluation-algorithm>
    <step><function name="MAXDISCOUNTCOMBINED">
      <function name="SIMPLE"><promotion-usage name="Ten off"/></function>
      <function name="SIMPLE"><promotion-usage name="Two for one"/></function>
    </function></step>
    <step><function name="SIMPLE"><promotion-usage name="Nobody"/></function></step>
  </evaluation-algorithm>
</map>''')
        String code = build(mi).replaceAll(/\s+/, ' ')
        // A map without a suggest attribute is expected to get suggest 'not'.
        assertTrue(code.contains("class Map_m1 extends Map_m1_0 { String startDate = '2026-01-01' String endDate = '2026-12-31' String suggest = 'not' String mapVersion = '3'"))
        // The map code calls promotionCreation_1 first, then registers the condition bases, then
        // adds the steps in order.
        assertTrue(code.contains("promotionCreation_1() conditionBases << 'base A' addStep_0() addStep_1()"))
        // Usages inside a function keep XML order, so p2 comes before p1. A step whose only usage
        // names an unknown promotion still gets an empty Step.
        assertTrue(code.contains('void addStep_0() { steps.add(new Step( new MaxDiscountCombined( new Simple(p2), new Simple(p1), ), ))'))
        assertTrue(code.contains('void addStep_1() { steps.add(new Step( ))'))

        String block = mi.buildBlockClassCodes().join().replaceAll(/\s+/, ' ')
        assertTrue(block.contains("class Map_m1_0 extends Map_ { ModularPromotion p1 ModularPromotion p2 void promotionCreation_1() { " +
            "p1 = new ModularPromotion(nro: '1', name: 'Two for one') p2 = new ModularPromotion(nro: '2', name: 'Ten off') }"))
    }

    @Test
    void nestedFunctionsKeepTheirOwnChunksAndUnknownUsagesAreLeftOut() {
        String code = build(interpreter('''<map><promotions><promotion name="Ten off" id="2"/></promotions>
  <evaluation-algorithm><step><function name="ALL">
    <function name="MAXDISCOUNT"><promotion-usage name="Ten off"/></function>
    <promotion-usage name="Ten off"/><promotion-usage name="Nobody"/>
  </function></step></evaluation-algorithm>
</map>''')).replaceAll(/\s+/, ' ')
        assertTrue(code.contains('steps.add(new Step( new All( new MaxDiscount( new Simple(p2), ), new Simple(p2), ), ))'))
        // The static stepsArray keeps the chunk built for the nested MaxDiscount, without the
        // outer function's direct usages.
        assertEquals(['new All(\nnew MaxDiscount(\nnew Simple(p2),            ),\n),\n'], MapInterpreter.stepsArray)
    }

    @Test
    void everyBlockOfPromotionsAndStepChunkIsKept() {
        // maxParts is static. Setting it to 2 splits the three promotions over two blocks, and the
        // finally block puts it back so other tests see it unchanged.
        MapInterpreter.maxParts = 2
        try {
            MapInterpreter mi = interpreter('''<map><promotions>
  <promotion name="A" id="1"/><promotion name="B" id="2"/><promotion name="C" id="3"/></promotions>
  <evaluation-algorithm><step><function name="SIMPLE"><promotion-usage name="A"/></function></step>
    <step><function name="SIMPLE"><promotion-usage name="A"/></function></step></evaluation-algorithm>
</map>''')
            String code = build(mi).replaceAll(/\s+/, ' ')
            assertTrue(code.contains('class Map_m1 extends Map_m1_1 {'))
            assertTrue(code.contains('void addStep_1_1(){ if(steps.size()<1) return steps.get(steps.size()-1).addToChildren(new Simple(p3), )'))
            List<String> blocks = mi.buildBlockClassCodes()*.replaceAll(/\s+/, ' ')
            assertEquals(2, blocks.size())
            // The second block declares p2 and p3 and extends the first, and the map class extends
            // this last block.
            assertTrue(blocks[1].contains('class Map_m1_1 extends Map_m1_0 { ModularPromotion p2 ModularPromotion p3 void promotionCreation_2() {'))
        } finally {
            MapInterpreter.maxParts = 1200
        }
    }

    @Test
    void aMapThatFailsToParseIsLoggedAndGivesNoCode() {
        List<String> logged = []
        // Collects the messages logged by MapInterpreter's logger so the parse error can be
        // checked.
        Handler handler = new Handler() {
            void publish(LogRecord record) { logged << record.message }
            void flush() {}
            void close() {}
        }
        Logger logger = Logger.getLogger(MapInterpreter.name)
        logger.addHandler(handler)
        try {
            // Unclosed XML makes the build return an empty string instead of throwing.
            assertEquals('', build(interpreter('<map><promotions>')))
        } finally {
            logger.removeHandler(handler)
        }
        assertTrue(logged[0].startsWith('Error generando mapa: <map><promotions>'))
        assertTrue(logged[0].contains('SAXParseException'))
    }
}
