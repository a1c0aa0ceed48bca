/*
 * Checked exception for catalog loading failures that holds only the message passed to Exception.
 */
package exceptions

class CatalogLoadingException extends Exception {
    CatalogLoadingException(String message) {
        super(message)
    }
}
