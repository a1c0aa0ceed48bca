/*
 * Defines integer response codes as static constants grouped by range: 0 to 3 and 9001 for general
 * outcomes, 2001 to 2005 for failed responses, 4001 for configuration, and 8296 to 8300 for
 * loyalty and prices.
 */
package engine.response

class ResponseCodes {

    public final static int OPERATION_OK = 0
    public final static int INPUT_ERROR = 1
    public final static int SESSION_NOT_INITIALIZED_ERROR = 2
    public final static int TICKET_VALIDATION_ERROR = 3
    public final static int PENDING_TRANSACTION = 9001

    //Codigos respuestas incorrectas
    public final static int EVALUATION_ERROR = 2001
    public final static int NOT_VALID_ENGINE_ERROR = 2002
    public final static int SESSION_BUSY_ERROR = 2003
    public final static int SESSION_ERROR = 2004
    public final static int SESSION_TIME_OUT = 2005

    //Codigos errores especificos
    public final static int CONFIGURATION_ERROR = 4001

    //Codigos de fidelizacion
    public final static int PRICES_ERROR = 8300
    /**
     * Loyalty codes run downward from 8299 to 8296, directly below PRICES_ERROR at 8300.
     */
    public final static int LOYALTY_ERROR = 8299
    public final static int LOYALTY_NOT_ORIGINAL_TRANSACTION = 8298
    public final static int LOYALTY_MESSAGE_EMPTY = 8297
    public final static int LOYALTY_AUTO_ERROR = 8296
}
