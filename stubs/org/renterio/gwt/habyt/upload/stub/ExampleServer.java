package org.renterio.gwt.habyt.upload.stub;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stands in for the host of the example page: serves the compiled example (the folder given as argument) and the
 * stand-in upload service at /upload, on 127.0.0.1:8080, until stopped.
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 8080));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(args[0]);
        context.addServlet(UploadService.class, "/upload/*");
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.start();
        server.join();
    }

}
