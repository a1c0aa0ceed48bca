/*
 * Stand-in for the promotion console (an outside server that is not available here).
 * It answers the engine's POSTed JSON requests ({code, type, payload}) at any path:
 * PENDING_INFO gets the prefix-group JSON read from the data file until a REMOVE_PREFIX_GROUP
 * request arrives, then a PREFIX_GROUP answer with no groups. Every request is recorded in
 * `requests` and printed.
 * Run: groovy stubs/ConsoleStub.groovy DATA_FILE PORT
 */
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class ConsoleStub {
    static final List<Map> requests = Collections.synchronizedList([])
    static volatile boolean removed = false

    static HttpServer start(File data, int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { exchange ->
            Map request = new JsonSlurper().parse(exchange.requestBody, 'UTF-8') as Map
            requests << request
            println "console stand-in got ${request}"
            if (request.code == 'REMOVE_PREFIX_GROUP') removed = true
            String answer = removed ? JsonOutput.toJson([type: request.type, prefixGroupByCompany: [:]]) : data.getText('UTF-8')
            byte[] body = answer.getBytes('UTF-8')
            exchange.responseHeaders.add('Content-Type', 'application/json')
            exchange.sendResponseHeaders(200, body.length)
            exchange.responseBody.withStream { it.write(body) }
        }
        server.start()
        server
    }

    static void main(String[] args) {
        start(new File(args[0]), args[1] as int)
    }
}
