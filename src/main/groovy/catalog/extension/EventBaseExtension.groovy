/*
 * Gives CatalogBase's numeric, loading and XML hooks empty bodies, so an event extension adds no
 * values, no XML nodes and no map entries.
 */
package catalog.extension

import catalog.CatalogBase

import org.w3c.dom.Document
import org.w3c.dom.Element

class EventBaseExtension extends CatalogBase {
    @Override
    double getNumericValue(int prop) {
        return 0.0d
    }

    @Override
    double getNumericValueRounded(int prop) {
        return 0.0d
    }

    @Override
    double applyNumericValueRound(int prop, double value) {
        return 0.0d
    }

    @Override
    void setNumericValue(int prop, double inc) {
    }

    @Override
    void loadValues(Map<String, String> args) {
    }

    @Override
    void buildXml(Document doc, Element root) {
    }

    Map<String, String> getValuesAsMap() {
        return new HashMap()
    }
}
