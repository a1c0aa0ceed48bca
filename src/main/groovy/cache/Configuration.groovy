/*
 * Engine settings read from the configuration XML that the servers receive as config=PATH: the
 * ports, rounding and formatting of amounts and points, compatibility mode, the map templates, the
 * limits, the optional console URL and the optional extension XML. Loading the extension XML
 * compiles the entity and ticket extension classes, which the catalog bases then instantiate.
 */
package cache

import catalog.extension.CustomerBaseExtension
import catalog.extension.EntityBaseExtensionFactory
import catalog.extension.EventBaseExtension
import catalog.extension.ItemBaseExtension
import catalog.extension.LoyaltycardBaseExtension
import catalog.extension.PaymentBaseExtension
import catalog.extension.TicketBaseExtension
import catalog.extension.TicketExtensionFactory

import dynamic.DynamicClassLoader

import exceptions.ConfigurationException

import groovy.util.slurpersupport.GPathResult

import java.math.RoundingMode

class Configuration {
    static boolean loadedOk = false
    static int serverSocket
    static int serverRest
    static int roundDecimals = 2
    static int pointDecimals = 0
    static boolean roundPointsTotalOnly = false
    static boolean compatibilityMode = false
    static String mapTemplate
    static String mapTemplateExt
    static String consoleUrl
    static int consolePollSeconds = 30
    /**
     * Limit definitions by key: type (amount, points or count) and amount.
     */
    static Map<String, Map> limits = [:]
    /**
     * Extension class per entity name; the generated class replaces the default one.
     */
    static Map<String, Class> extensions = defaultExtensions()

    static boolean isLoadedOk() { loadedOk }

    static boolean isCompatibilityMode() { compatibilityMode }

    private static Map<String, Class> defaultExtensions() {
        [Item: ItemBaseExtension, Customer: CustomerBaseExtension, Event: EventBaseExtension,
         Loyaltycard: LoyaltycardBaseExtension, Payment: PaymentBaseExtension, Ticket: TicketBaseExtension]
    }

    static void load(String path) throws ConfigurationException {
        loadedOk = false
        File file = new File(path ?: '')
        if (!file.isFile()) throw new ConfigurationException("configuration file not found: " + path)
        GPathResult cfg
        try {
            cfg = new XmlSlurper().parse(file)
        } catch (Exception e) {
            throw new ConfigurationException("configuration file " + path + " is not valid XML: " + e.message)
        }
        serverSocket = (cfg.server.@socketPort.text() ?: '0') as int
        serverRest = (cfg.server.@restPort.text() ?: '0') as int
        roundDecimals = (cfg.rounding.@decimals.text() ?: '2') as int
        pointDecimals = (cfg.rounding.@pointDecimals.text() ?: '0') as int
        roundPointsTotalOnly = cfg.rounding.@pointsTotalOnly.text() == 'true'
        compatibilityMode = cfg.compatibilityMode.text() == 'true'
        mapTemplate = cfg.mapTemplate.text()
        mapTemplateExt = cfg.mapTemplateExt.text()
        consoleUrl = cfg.console.@url.text() ?: null
        consolePollSeconds = (cfg.console.@pollSeconds.text() ?: '30') as int
        limits = [:]
        cfg.limits.limit.each { GPathResult l ->
            limits[l.@key.text()] = [type: l.@type.text(), amount: l.@amount.text() as double]
        }
        String sources = cfg.generatedSources.text()
        DynamicClassLoader.instance.generateSources = sources as boolean
        if (sources) DynamicClassLoader.instance.sourcesPath = resolve(file, sources).path
        extensions = defaultExtensions()
        String extXml = cfg.extensionXml.text()
        if (extXml) loadExtensions(resolve(file, extXml))
        loadedOk = true
    }

    private static File resolve(File config, String path) {
        File f = new File(path)
        f.absolute ? f : new File(config.absoluteFile.parentFile, path)
    }

    private static void loadExtensions(File extFile) {
        GPathResult xml = new XmlSlurper().parse(extFile)
        ['Item', 'Customer', 'Coupon', 'Event', 'Loyaltycard', 'Payment'].each { String entity ->
            Class c = EntityBaseExtensionFactory.createExtension(xml, entity)
            if (c != null) extensions[entity] = c
        }
        Class t = TicketExtensionFactory.createExtension(xml)
        if (t != null) extensions['Ticket'] = t
    }

    /**
     * A new extension instance for the entity, or null when it has none.
     */
    static Object newExtension(String entity) {
        extensions[entity]?.newInstance()
    }

    static int getRoundDecimals() { roundDecimals }

    private static double round(double value, int decimals) {
        BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue()
    }

    private static String formatDecimals(Object value, int decimals) {
        String.format(Locale.US, "%.${decimals}f", value as double)
    }

    static double roundDecimal(double value) { round(value, roundDecimals) }

    static double roundPoint(double value) { round(value, pointDecimals) }

    /**
     * Partial points keep the amount precision, so only their total is rounded to points.
     */
    static double roundPointTotalCalc(double value) { round(value, roundDecimals) }

    static String format(Object value) { formatDecimals(value, roundDecimals) }

    static String formatPoints(double value) { formatDecimals(value, pointDecimals) }

    static String formatPointsTotalCalc(double value) { formatDecimals(value, roundDecimals) }

    static String getMapTemplate() { mapTemplate }

    static String getMapTemplateExt() { mapTemplateExt }
}
