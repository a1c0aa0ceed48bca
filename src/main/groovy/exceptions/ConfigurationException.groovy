/*
 * Checked exception for configuration failures that forwards its message unchanged to Exception.
 */
package exceptions

class ConfigurationException extends Exception{
    ConfigurationException(String message){
        super(message)
    }
}
