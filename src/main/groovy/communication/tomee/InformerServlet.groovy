/*
 * Handles GET requests by writing the HTML report from a newly created ServerInformer to the
 * response writer, with one instance per request.
 */
package communication.tomee

import java.io.IOException
import java.io.PrintWriter

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class InformerServlet extends HttpServlet {

    void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        PrintWriter out = response.getWriter()
        ServerInformer informer = new ServerInformer()
        out.println(informer.getInfoAsHtml())
    }
}
