/*
 * Checked exception whose only state is the message its single constructor passes to Exception.
 */
package exceptions

/**
 * Excepcion provocada por  el interprete
 *
 */
class InterpreterParsingException extends Exception {
    InterpreterParsingException(String message) {
        super(message)
    }
}
