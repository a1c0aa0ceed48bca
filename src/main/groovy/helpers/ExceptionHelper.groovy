/*
 * Turns an exception into the stack trace text that error logs print.
 */
package helpers

class ExceptionHelper {
    static String stacktrace(Throwable e) {
        StringWriter sw = new StringWriter()
        e.printStackTrace(new PrintWriter(sw))
        sw.toString()
    }
}
