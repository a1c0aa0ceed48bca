/*
 * Builds and compiles, at run time, a Groovy subclass of CatalogBase for one entity from the
 * attribute declarations in an XML extension tree. createExtension reads each attribute's name,
 * type and default under the entity's lower-cased tag. It turns each accepted attribute into a
 * field declaration, a loadValues line and a getValuesAsMap line, then splices them between the
 * template strings below. The assembled source is compiled through the shared
 * DynamicPromoClassLoader singleton, which is set up on first use, and can also be written out
 * through DynamicClassLoader. validateName checks each attribute name before any code is generated
 * for it.
 */
package catalog.extension

import dynamic.DynamicClassLoader
import dynamic.DynamicPromoClassLoader

import groovy.util.slurpersupport.GPathResult

import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern

class EntityBaseExtensionFactory {
    /**
     * Class head with no-op numeric and XML overrides. The single %s becomes the entity name, so
     * an entity Product yields class ProductBaseExtension. It is left open so fields and methods
     * can follow, and createExtension adds the closing brace.
     */
    static String entityTemplateTop =
"""
package catalog.extension

import catalog.CatalogBase
import org.w3c.dom.Document
import org.w3c.dom.Element

class %sBaseExtension extends CatalogBase {

    @Override
    double getNumericValue(int prop) {
        return 0
    }

    @Override
    double getNumericValueRounded(int prop) {
        return 0
    }

    @Override
    double applyNumericValueRound(int prop, double value) {
        return 0
    }

    @Override
    void setNumericValue(int prop, double inc) {
    }

    @Override
    void buildXml(Document doc, Element root) {
    }

"""
    /**
     * Opens loadValues with a null guard; createExtension appends one assignment per attribute and
     * then the closing brace.
     */
    static String loadValuesTemplate =
"""
    @Override
    void loadValues(Map<String, String> args) {
        if(args==null) return    
"""
    /**
     * Opens getValuesAsMap, which returns every generated field as text; the return statement and
     * closing brace are appended after the per-attribute put lines.
     */
    static String getValuesAsMapTemplate =
"""
    Map<String, String> getValuesAsMap() {
        HashMap<String, String> rtn = new HashMap<String, String>()
"""

    private static final transient Logger log = Logger.getLogger("catalog.extension.EntityBaseExtensionFactory")
    /**
     * Returns the compiled class, or null when no attribute is accepted or compilation fails.
     * Attributes are read from xmlExt[entityName.toLowerCase()], so entity Product reads its
     * product/attribute children.
     */
    static Class createExtension( GPathResult xmlExt, String entityName ){
        Class entityExtClass = null

        // add the dynamic extension of the entity
        String tagName = entityName.toLowerCase()
        StringBuilder entityStr = new StringBuilder()
        String entityDefTop = String.format(entityTemplateTop, entityName, entityName, entityName)

        // These buffers collect, for each accepted attribute, its field declaration, its
        // loadValues line and its getValuesAsMap line, kept in the same order.
        StringBuilder attrDefs = new StringBuilder()
        StringBuilder attrLoads = new StringBuilder()
        StringBuilder attrValuesMap = new StringBuilder()
        try {
            xmlExt[tagName]["attribute"].each { attribute ->
                String name = attribute["name"][0].toString()
                String type = attribute["type"][0].toString()
                String defaultvalue = attribute["defaultvalue"][0].toString()
                String defVal = ""
                // Returning from the each closure only skips this attribute, like a continue, and
                // the loop goes on with the next one.
                if(name == "" || type == "" || !validateName(name, entityName))
                    return
                if( !type.equalsIgnoreCase("boolean") &&
                    !type.equalsIgnoreCase("double")  &&
                    !type.equalsIgnoreCase("int")     &&
                    !type.equalsIgnoreCase("integer") &&
                    !type.equalsIgnoreCase("long")    &&
                    !type.equalsIgnoreCase("string") )
                    return
                // The first letter picks the branches below: i covers both int and integer, s
                // string, b boolean, l long, d double.
                char c = type.toLowerCase().charAt(0)
                String lwrType = type.toLowerCase()
                if(lwrType.equalsIgnoreCase("integer")) lwrType = "int"
                // Type defaults when no usable default is given: 0 for numbers, false for
                // booleans, and the literal "-" for strings.
                defVal = "0"
                if(c=='s') {
                    lwrType = "String"
                    defVal = "\"-\""
                }
                if(c=='b') defVal = "false"
                if(defaultvalue != null && defaultvalue.length() > 0) {
                    // escape the value so it stays inside the generated string literal
                    if(c=='s') defVal = '"' + defaultvalue.replace('\\', '\\\\').replace('"', '\\"').replace('$', '\\$') + '"'
                    if(c=='b') {
                        // parseBoolean does not throw; any text other than true, in any case,
                        // gives false.
                        try { defVal = Boolean.parseBoolean(defaultvalue).toString() } catch (Exception ignore) { }
                    }
                    if(c=='i') {
                        // A default that does not parse keeps the type default, so an int with
                        // "12a" declares qty = 0, while a valid "07" is written as 7.
                        try { defVal = Integer.parseInt(defaultvalue).toString() } catch (Exception ignore) { }
                    }
                    if(c=='l') {
                        try { defVal = Long.parseLong(defaultvalue).toString() } catch (Exception ignore) { }
                    }
                    if(c=='d') {
                        try { double d = Double.parseDouble(defaultvalue); if (Double.isFinite(d)) defVal = Double.toString(d) } catch (Exception ignore) { }
                    }
                }
                // Emits a line such as "double price = 2.5"; with no modifier Groovy treats it as
                // a property.
                attrDefs.append(sprintf("    %s %s = %s \n", lwrType, name, defVal))
                if(c=='b') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Boolean.parseBoolean args[\"${name}\"]").append("\n")
                    attrValuesMap.append("        rtn.put(\"${name}\", Boolean.toString(this.${name}))").append("\n")
                }
                if(c=='d') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Double.parseDouble args[\"${name}\"]").append("\n")
                    attrValuesMap.append("        rtn.put(\"${name}\", Double.toString(this.${name}))").append("\n")
                }
                if(c=='i') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Integer.parseInt args[\"${name}\"]").append("\n")
                    attrValuesMap.append("        rtn.put(\"${name}\", Integer.toString(this.${name}))").append("\n")
                }
                if(c=='l') {
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = Long.parseLong args[\"${name}\"]").append("\n")
                    attrValuesMap.append("        rtn.put(\"${name}\", Long.toString(this.${name}))").append("\n")
                }
                if(c=='s') {
                    // String values are lower-cased when loaded, so getValuesAsMap returns the
                    // lower-cased text rather than what was passed in.
                    attrLoads.append("        if(args.containsKey(\"${name}\")) ${name} = args[\"${name}\"].toLowerCase()").append("\n")
                    attrValuesMap.append("        rtn.put(\"${name}\", this.${name})").append("\n")
                }
            }
            // check if at least one attribute was extended
            if(attrDefs.toString().length() == 0)
                return null // not extended
            entityStr.append( entityDefTop )
            entityStr.append( attrDefs.toString() )
            entityStr.append ( loadValuesTemplate )
            entityStr.append ( attrLoads.toString() )
            entityStr.append ( "    }\n" )
            entityStr.append ( getValuesAsMapTemplate )
            entityStr.append ( attrValuesMap.toString() )
            entityStr.append ( "        return rtn\n" )
            entityStr.append ( "    }\n" )
            entityStr.append("}\n")
        } catch(Exception ex) {
            ex.printStackTrace()
            if(log.isLoggable(Level.SEVERE))
                log.severe("error loading item extended attributes from entity " + entityName + "\n using default entity")
            // Any failure while reading the XML discards the partial buffers and falls back to the
            // bare template with only the stub overrides and empty loadValues and getValuesAsMap.
            entityStr = new StringBuilder(  )
            entityStr.append( entityDefTop )
            entityStr.append ( loadValuesTemplate ).append ( "    }\n" )
            entityStr.append ( getValuesAsMapTemplate ).append ( "        return rtn\n    }\n" )
            entityStr.append("}\n")
        }
        if(log.isLoggable(Level.FINE)) log.fine( "entityStr: \n" + entityStr )
        long t = (new Date()).time
        try {
            // The promo loader is created on the first call and reused for every later entity.
            if(DynamicPromoClassLoader.instance.promoClassLoader == null)
                DynamicPromoClassLoader.instance.initLoader(getClassLoader())
            entityExtClass = DynamicPromoClassLoader.instance.promoClassLoader.parseClass(entityStr.toString())
            // Compile time is shown in seconds, so 1500 ms logs as 1.5.
            if(log.isLoggable(Level.INFO)) log.info("Entity " + entityName + " OK [Compiling time (seg): ${(((new Date()).time - t))/1000}]")
            // When enabled, the generated source is also saved under the entity name plus
            // Extension.
            if(DynamicClassLoader.instance.generateSources) {
                DynamicClassLoader.instance.generateSource(entityStr.toString(), entityName + "Extension")
            }
        }catch(Exception ex){
            if(log.isLoggable(Level.SEVERE))
                log.severe("error trying to load " + entityName +"BaseExtension class:\n" + entityStr.toString())
            ex.printStackTrace()
        } catch(Error ex){
            if(log.isLoggable(Level.SEVERE))
                log.severe("error trying to load " + entityName +"BaseExtension class:\n" + entityStr.toString())
            ex.printStackTrace()
        }
        return entityExtClass
    }

    static boolean validateName(String name, String entityName){
        // The escaped dollars give ^[a-zA-Z_$][a-zA-Z_$0-9]*$: a letter, underscore or dollar
        // first, then digits allowed too, so qty2 passes and 2qty fails.
        String codeValidationPatternAttrDyn = "^[a-zA-Z_\$][a-zA-Z_\$0-9]*\$"
        if(Pattern.compile(codeValidationPatternAttrDyn).matcher(name).matches()) return true
        if(log.isLoggable(Level.SEVERE))
            // Invalid names are logged at SEVERE when that level is enabled; on either path the
            // attribute is rejected.
            return log.severe("the attribute name \"" + name + "\" in dynamic entity '" + entityName +
                "' is invalid, it should start with at least one letter, can contain numbers but not in the first character, not spaces or other characters except underscore")
        return false
    }
}
