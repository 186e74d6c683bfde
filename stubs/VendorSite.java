// Stand-in for the vendor's web site: serves the files of a folder over HTTP on this machine.
// The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
// URLs in UpdateController stay as written. Usage: java -cp target/lux.jar VendorSite FOLDER PORT
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VendorSite {

    public static void main(String[] args) throws Exception {
        final File root = new File(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            // a folder answers with its index.html
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isDirectory()) { file = new File(file, "index.html"); }
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.out.println("vendor site on 127.0.0.1:" + args[1] + " serving " + root);
    }
}
