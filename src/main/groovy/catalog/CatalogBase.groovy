/*
 * Abstract root of the catalog types. Subclasses read and write numeric fields by integer index,
 * load themselves from attribute maps, and write XML under a parent element. Each instance gets a
 * key built from its class name and sequence, and that key files its original attributes in the
 * cache under a ticket key.
 */
package catalog

import cache.CacheDataManager

import groovy.transform.AutoClone

import org.w3c.dom.Document
import org.w3c.dom.Element

@AutoClone
abstract class CatalogBase implements Serializable, Cloneable {
  Integer sequence
  String externalId

  abstract double getNumericValue(int field)
  abstract double getNumericValueRounded(int field)
  abstract double applyNumericValueRound(int field, double value)
  abstract void setNumericValue(int field, double value)

  abstract void loadValues(Map<String, String> attrs)
  /**
   * Empty by default, so subclasses override it only when they need it.
   */
  void afterLoadValues() { }
  abstract void buildXml(Document doc, Element parent)

  /**
   * For example, catalog.Item with sequence 3 gives "catalog.Item_3".
   */
  String obtainKey() { "${this.getClass().getName()}_${sequence}" }

  void saveOriginalValues(String keyTicket, Map<String, String> attrs) { CacheDataManager.saveOriginalAttributes(keyTicket, obtainKey(), attrs) }

  Map<String, String> getOriginalValues(String keyTicket) { CacheDataManager.getOriginalAttributes(keyTicket, obtainKey()) }

}
