/*
 * Pre-start hook that only prints a message to standard output.
 */
package communication.tomee

import javax.servlet.ServletContext

class EnginePreloadExtension {
    void execute(ServletContext servletContext) {
        System.out.println "EnginePreloadExtension execute() method"
    }
}
