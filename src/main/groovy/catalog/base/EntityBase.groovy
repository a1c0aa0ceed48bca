/*
 * Shared body of the catalog bases: numeric fields by index, loading from attribute maps, the
 * values as a map, XML output, and the entity's extension, an instance of the class generated from
 * the configured extension XML, else of the default class in catalog.extension. The extension is
 * transient, since generated classes live in the dynamic class loader, and is made again on first
 * use after a serialization copy.
 */
package catalog.base

import cache.Configuration

import catalog.CatalogBase

import org.w3c.dom.Document
import org.w3c.dom.Element

abstract class EntityBase extends CatalogBase {
    transient CatalogBase ext

    abstract String getEntityName()

    List<String> getNumericFields() { [] }

    List<String> getAttributeNames() { numericFields }

    CatalogBase getExt() {
        if (ext == null) ext = (CatalogBase) Configuration.newExtension(entityName)
        ext
    }

    @Override
    double getNumericValue(int field) { this[numericFields[field]] as double }

    @Override
    double getNumericValueRounded(int field) { Configuration.roundDecimal(getNumericValue(field)) }

    @Override
    double applyNumericValueRound(int field, double value) { Configuration.roundDecimal(value) }

    @Override
    void setNumericValue(int field, double value) { this[numericFields[field]] = value }

    /**
     * Sets each attribute that names a field, converted to the field's type, then hands the map to
     * the extension.
     */
    @Override
    void loadValues(Map<String, String> attrs) {
        if (attrs == null) return
        (['sequence', 'externalId'] + attributeNames).each { String name ->
            String v = attrs[name]
            if (v == null) return
            Class type = this.metaClass.getMetaProperty(name).type
            this[name] = type in [double, Double] ? v.toDouble() : type in [int, Integer] ? v.toInteger() : v
        }
        getExt()?.loadValues(attrs)
        afterLoadValues()
    }

    Map<String, String> getValuesAsMap() {
        Map<String, String> values = [:]
        (['sequence', 'externalId'] + attributeNames).each { if (this[it] != null) values[it] = this[it].toString() }
        Map extValues = getExt()?.valuesAsMap
        extValues ? values + extValues : values
    }

    @Override
    void buildXml(Document doc, Element parent) {
        Element element = doc.createElement(entityName.toLowerCase())
        valuesAsMap.each { String k, String v -> element.setAttribute(k, v) }
        parent.appendChild(element)
    }

    /**
     * Gives the copy, made without its extension, the extension values of this entity.
     */
    void copyExtTo(EntityBase copy) {
        Map values = getExt()?.valuesAsMap
        if (values) copy.getExt().loadValues(values)
    }
}
