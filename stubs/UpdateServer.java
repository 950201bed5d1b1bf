// Stand-in for the maker's update server, which cannot be had (see the class comment below and README.md).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the maker's update server, which cannot be had. It serves the files of a folder
 * under the update path that WebAssistantUpdater requests (/WebAssistant/professional/update/:
 * update.xml and MM3-WebAssistant.zip), whatever host the request names. The program reaches it
 * through its own upstream HTTP proxy setting (isProxyHttp=yes, proxyHttpHost=127.0.0.1,
 * proxyHttpPort=the port given here), which sends the absolute URL in the request line.
 *
 *     java stubs/UpdateServer.java <folder> <port>
 *
 * GET and HEAD give 200 with content-length, a missing file 404. Each request is printed to standard
 * output with its user-agent; the first line printed says that the server listens.
 */
public class UpdateServer {

  static final String PATH = "/WebAssistant/professional/update/";

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java stubs/UpdateServer.java <folder> <port>");
      System.exit(2);
    }
    final File folder = new File(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
    server.createContext(PATH, new HttpHandler() {
      public void handle(HttpExchange exchange) {
        try {
          String method = exchange.getRequestMethod();
          String name = exchange.getRequestURI().getPath().substring(PATH.length());
          File file = new File(folder, name);
          System.out.println(method + " " + exchange.getRequestURI() + " user-agent: "
                             + exchange.getRequestHeaders().getFirst("user-agent"));
          if (name.length() == 0 || name.indexOf('/') != -1 || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
          }
          else if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
          }
          else {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-type", name.endsWith(".xml") ? "text/xml" : "application/zip");
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
          }
        }
        catch (Exception e) {
          System.out.println("error: " + e);
        }
        exchange.close();
      }
    });
    server.start();
    System.out.println("UpdateServer listening on 127.0.0.1:" + server.getAddress().getPort() + ", serving " + folder.getAbsolutePath());
  }
}
