/*
 * Generates and compiles, at runtime, a Groovy class named TicketBaseExtension whose typed fields
 * come from the attribute elements under header in a given XML tree. createExtension walks each
 * attribute once, checks its name and type, works out a default literal, and appends matching
 * snippets to seven builders: field declarations plus the bodies of six generated methods. The
 * static templates open the class and each method, and the builders fill them in a fixed order.
 * The source is compiled through the shared DynamicPromoClassLoader, and the Class is returned, or
 * null if compiling fails.
 */
package catalog.extension

import catalog.Item

import dynamic.DynamicClassLoader
import dynamic.DynamicPromoClassLoader

import groovy.util.slurpersupport.GPathResult

import java.util.logging.Level
import java.util.logging.Logger

class TicketExtensionFactory {

    /**
     * Opens the generated class body without closing it; the final closing brace is appended only
     * after all field and method text.
     */
    static String entityTemplateTop = '''
package catalog.extension

class TicketBaseExtension {

'''

    /**
     * Each method template opens a method and leaves it unclosed, so the per-attribute lines and a
     * closing brace must follow; loadValues returns at once for null args.
     */
    static String loadValuesTemplate = '''
    void loadValues(Map<String, String> args) {
        if(args==null) return       
'''

    static String cloneHeaderTemplate = '''
    void cloneHeader(Object cloneTicket) {  
'''

    static String getValuesAsMapTemplate = '''
    Map<String, String> getValuesAsMap() {
        HashMap<String, String> rtn = new HashMap<String, String>()
'''

    static String clearTemplate = '''
    void clear() {        
'''

    static String getHeaderExtensionTemplate = '''
    Map<String, String> getHeaderExtension() {
        Map<String, String> fields = new HashMap<String, String>()      
'''

    static String getCloneExtAttributesTemplate = '''
    void cloneExtAttributes(Object clTicket) {      
'''


    private static final transient Logger log = Logger.getLogger('catalog.extension.TicketExtensionFactory')

    // Renders a value as a single-quoted Groovy string literal
    private static String quoteLiteral(String value) {
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example it's becomes 'it\'s'.
        String escaped = value.replace('\\', '\\\\')
                .replace("'", "\\'")
                .replace('\n', '\\n')
                .replace('\r', '\\r')
        return "'" + escaped + "'"
    }

    // Builds the source of TicketBaseExtension from the header attributes of the XML and compiles it
    static Class createExtension(GPathResult xmlExt) {

        // entityName is used for log text and the generated source name; tagName selects the XML
        // element whose attribute children become fields.
        String entityName = 'TicketBase'
        String tagName = 'header'

        Class entityExtClass = null

        StringBuilder entityStr = new StringBuilder()
        String entityDefTop = entityTemplateTop

        try {

            StringBuilder attrDefs = new StringBuilder()
            StringBuilder attrLoads = new StringBuilder()
            StringBuilder attrCloneHds = new StringBuilder()
            StringBuilder attrValuesMap = new StringBuilder()
            StringBuilder attrClear = new StringBuilder()
            StringBuilder attrHdrExt = new StringBuilder()
            StringBuilder attrCloneExtAttr = new StringBuilder()

            xmlExt[tagName]['attribute'].each { attribute ->

                String name = attribute['name'][0].toString()
                String type = attribute['type'][0].toString()
                String defaultvalue = attribute['defaultvalue'][0].toString()
                String defVal = ''

                // Returning from the each closure only skips this attribute. An empty name or
                // type, or a name rejected by EntityBaseExtensionFactory.validateName for
                // 'Ticket', adds nothing.
                if (name == '' || type == '' || !EntityBaseExtensionFactory.validateName(name, 'Ticket')) {
                    return null
                }

                // Only these six type names, in any letter case, go on; any other type skips the
                // attribute.
                if (!type.equalsIgnoreCase('boolean') && !type.equalsIgnoreCase('double') && !type.equalsIgnoreCase('int') &&
                        !type.equalsIgnoreCase('integer') && !type.equalsIgnoreCase('long') && !type.equalsIgnoreCase('string')
                ) {
                    return null
                }

                // The first letter picks the branch below: 'i' covers both int and integer, and
                // each accepted type has a distinct letter.
                char c = type.toLowerCase().charAt(0)
                String lwrType = type.toLowerCase()
                if (lwrType.equalsIgnoreCase('integer')) lwrType = 'int'

                // Defaults before any XML default is applied: 0 for numbers, false for boolean,
                // and the string "-".
                defVal = '0'
                if (c == 's') {
                    lwrType = 'String'
                    defVal = '"-"'
                }
                if (c == 'b') defVal = 'false'

                if (defaultvalue != null && defaultvalue.length() > 0) {
                    if (c == 's') defVal = quoteLiteral(defaultvalue)
                    if (c == 'b') {
                        try {
                            // Boolean.parseBoolean does not throw; any text other than true, in
                            // any case, gives false.
                            defVal = Boolean.parseBoolean(defaultvalue).toString()
                        } catch (Exception e) {
                        }
                    }
                    if (c == 'i') {
                        try {
                            // A default that does not parse, such as abc for an int, throws and
                            // leaves defVal at 0.
                            defVal = Integer.parseInt(defaultvalue).toString()
                        } catch (Exception e) {
                        }
                    }
                    if (c == 'l') {
                        try {
                            defVal = Long.parseLong(defaultvalue).toString()
                        } catch (Exception e) {
                        }
                    }
                    if (c == 'd') {
                        try {
                            // Double.toString normalises the text, so a default of 5 becomes 5.0
                            // in the generated field; infinity and NaN keep the type default.
                            double d = Double.parseDouble(defaultvalue)
                            if (Double.isFinite(d)) defVal = Double.toString(d)
                        } catch (Exception e) {
                        }
                    }
                }

                // For name priority, type Integer and default 5, this emits "int priority = 5".
                attrDefs.append(sprintf('    %s %s = %s \n', lwrType, name, defVal))
                if (c == 'b') {
                    // Generated loadValues reads the string map and parses a value only when its
                    // key is present, so absent keys keep the current field value.
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Boolean.parseBoolean args[\"${name}\"]").append('\n')
                    attrValuesMap.append("        rtn.put(\"${name}\", Boolean.toString(this.${name}))").append('\n')
                    attrClear.append("        ${name} = ${defVal}").append('\n')
                    attrHdrExt.append("        fields.put(\"${name}\", Boolean.toString(this.${name}))").append('\n')
                }
                if (c == 'd') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Double.parseDouble args[\"${name}\"]").append('\n')
                    attrValuesMap.append("        rtn.put(\"${name}\", Double.toString(this.${name}))").append('\n')
                    attrClear.append("        ${name} = ${defVal}").append('\n')
                    attrHdrExt.append("        fields.put(\"${name}\", Double.toString(this.${name}))").append('\n')
                }
                if (c == 'i') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Integer.parseInt args[\"${name}\"]").append('\n')
                    attrValuesMap.append("        rtn.put(\"${name}\", Integer.toString(this.${name}))").append('\n')
                    attrClear.append("        ${name} = ${defVal}").append('\n')
                    attrHdrExt.append("        fields.put(\"${name}\", Integer.toString(this.${name}))").append('\n')
                }
                if (c == 'l') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Long.parseLong args[\"${name}\"]").append('\n')
                    attrValuesMap.append("        rtn.put(\"${name}\", Long.toString(this.${name}))").append('\n')
                    attrClear.append("        ${name} = ${defVal}").append('\n')
                    attrHdrExt.append("        fields.put(\"${name}\", Long.toString(this.${name}))").append('\n')
                }
                if (c == 's') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = args[\"${name}\"].toString()").append('\n')
                    attrValuesMap.append("        rtn.put(\"${name}\", this.${name})").append('\n')
                    attrClear.append("        ${name} = ${defVal}").append('\n')
                    // String fields go into getHeaderExtension only when Groovy-truthy and
                    // different from their default, so an empty value or "-" is left out; other
                    // types are always added.
                    attrHdrExt.append("        if (${name} && ${name} != ${defVal}) fields.put(\"${name}\", this.${name})").append('\n')
                }
                // cloneHeader and cloneExtAttributes copy every field onto the passed object by
                // subscript, so that object must accept these property names.
                attrCloneHds.append("        cloneTicket[\"${name}\"] = this.${name}").append('\n')
                attrCloneExtAttr.append("        clTicket[\"${name}\"] = this.${name}").append('\n')
            }
            // Assembly order: class opening, field declarations, then each method template with
            // its body and closing brace, then the class brace.
            entityStr.append(entityDefTop)

            entityStr.append(attrDefs.toString())

            entityStr.append(loadValuesTemplate)
            entityStr.append(attrLoads.toString())
            entityStr.append('    }\n')

            entityStr.append(cloneHeaderTemplate)
            entityStr.append(attrCloneHds.toString())
            entityStr.append('    }\n')

            entityStr.append(getValuesAsMapTemplate)
            entityStr.append(attrValuesMap.toString())
            entityStr.append('        return rtn\n')
            entityStr.append('    }\n')

            entityStr.append(clearTemplate)
            entityStr.append(attrClear.toString())
            entityStr.append('    }\n')

            entityStr.append(getHeaderExtensionTemplate)
            entityStr.append(attrHdrExt.toString())
            entityStr.append('        return fields\n')
            entityStr.append('    }\n')

            entityStr.append(getCloneExtAttributesTemplate)
            entityStr.append(attrCloneExtAttr.toString())
            entityStr.append('    }\n')

            entityStr.append('}\n')

        } catch (Exception ex) {
            // Any failure while building the text drops all parts and falls back to a class with
            // no fields or methods, so compiling still has valid source.
            ex.printStackTrace()
            if (log.isLoggable(Level.SEVERE)) {
                log.severe('error loading item extended attributes from entity ' + entityName + "\n using default entity")
            }
            entityStr = new StringBuilder()
            entityStr.append(entityDefTop)
            entityStr.append('}\n')
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("TicketBaseExtension: \n" + entityStr)
        }

        long t = new Date().time
        try {

            // The loader is created once, from the class loader of Item, and reused by later
            // calls.
            if (DynamicPromoClassLoader.instance.promoClassLoader == null)
                DynamicPromoClassLoader.instance.initLoader(Item.getClassLoader())

            // parseClass compiles the assembled text; its result is what this method returns.
            entityExtClass = DynamicPromoClassLoader.instance.promoClassLoader.parseClass(entityStr.toString())

            if (log.isLoggable(Level.INFO)) {
                // Elapsed milliseconds divided by 1000 give seconds, so 1500 ms logs 1.5.
                log.info('Entity ' + entityName + " OK [Compiling time (seg): ${(new Date().time - t) / 1000}]")
            }

            // When source generation is on, the same text is handed to DynamicClassLoader under
            // the name TicketBaseExtension.
            if (DynamicClassLoader.instance.generateSources) DynamicClassLoader.instance.generateSource(entityStr.toString(), entityName + 'Extension')
        } catch (Exception ex) {
            // Exceptions and Errors from compiling are both logged with the full source and
            // swallowed, leaving entityExtClass null.
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("error trying to load TicketBaseExtension class:\n" + entityStr.toString())
            }
            ex.printStackTrace()
        } catch (Error ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("error trying to load TicketBaseExtension class:\n" + entityStr.toString())
            }
            ex.printStackTrace()
        }

        // Either the compiled TicketBaseExtension class or null when compilation failed; callers
        // must handle null.
        entityExtClass

    }

}
