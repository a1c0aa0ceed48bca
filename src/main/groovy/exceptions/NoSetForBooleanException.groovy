/*
 * Checked exception with a fixed message: Boolean has only two values, so no set is created.
 */
package exceptions

class NoSetForBooleanException extends Exception{
    NoSetForBooleanException(){
        super("Boolean solo posee dos valores posibles, no se creara un set")
    }
}
