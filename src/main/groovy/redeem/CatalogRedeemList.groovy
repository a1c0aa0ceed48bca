/*
 * Serializable holder mapping String keys to CatalogRedeemItem entries; the map starts empty.
 */
package redeem

public class CatalogRedeemList implements Serializable {
    HashMap<String, CatalogRedeemItem> items = [:]
    String sku

    void setSku(String value) {
        this.sku = value.toLowerCase()
    }

}
