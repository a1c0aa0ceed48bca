/*
 * Serializable value holding a catalog redemption's points and its discount value and type;
 * toString prints field names.
 */
package redeem

import groovy.transform.ToString

import java.util.logging.Logger

@ToString(includeNames = true)
public class CatalogRedeemItem implements Serializable {
    double points
    double discountValue
    String discountType

    private static final transient Logger log = Logger.getLogger("redeem.CatalogRedeemItem")

}
