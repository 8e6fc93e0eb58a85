/*
 * Test HTTP server that listens on a free local port, records every request and answers each one
 * from fields that tests set. handle reads the whole request body, records it, and then drop,
 * gzip, digest, status and body decide the reply. Tests change those fields between requests.
 */
package com.quaratra.griffin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Test helper: an HTTP server on 127.0.0.1 that records each request and gives one set answer. */
final class LocalServer implements HttpHandler, AutoCloseable
{
   /**
    * Synchronized because handle runs on server threads while tests read the list.
    */
   final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
   int status = 200;
   String body = "";
   boolean gzip;
   String digest;
   /** Closes the connection with no answer. */
   boolean drop;

   private final HttpServer server;

   LocalServer() throws IOException
   {
      // Port 0 lets the system pick a free port, which url then reads back; a backlog of 0 means
      // the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", this);
      server.start();
   }

   String url(String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   /** Each request as "METHOD path?query body". */
   @Override
   public void handle(HttpExchange exchange) throws IOException
   {
      String sent = new String(PlatformUtils.streamToArray(exchange.getRequestBody()), "UTF-8");
      // The request body goes last, so a request with no body ends in a trailing space.
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + sent);
      if (drop)
      {
         exchange.close();
         return;
      }
      byte[] answer = body.getBytes("UTF-8");
      if (gzip)
      {
         ByteArrayOutputStream zipped = new ByteArrayOutputStream();
         GZIPOutputStream out = new GZIPOutputStream(zipped);
         out.write(answer);
         out.close();
         answer = zipped.toByteArray();
         // Compressed before the headers are sent, so the length passed later is the compressed
         // size.
         exchange.getResponseHeaders().add("Content-Encoding", "gzip");
      }
      if (digest != null)
         exchange.getResponseHeaders().add("x-tc-digest", digest);
      // A length of -1 sends no body, while 0 would mean chunked, so an empty answer uses -1.
      exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
   }

   @Override
   public void close()
   {
      server.stop(0);
   }
}
