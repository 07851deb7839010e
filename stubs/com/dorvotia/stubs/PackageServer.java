/*
 * Stand-in for the game package server (dorvotia.com): a small HTTPS file server, the JDK's
 * HttpsServer with the certificate for dorvotia.com in stubs/dorvotia.p12. It serves FOLDER's files
 * under /app-packages/ and answers "Range: bytes=N-" with 206 and Content-Range.
 *   java ... com.dorvotia.stubs.PackageServer FOLDER PORT
 * The JVM settings in stubs/start and surefire's argLine point dorvotia.com at 127.0.0.1.
 */
package com.dorvotia.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PackageServer {
  /** The Range header of each request, "" where it had none. */
  public final List<String> ranges = new CopyOnWriteArrayList<>();
  public final HttpsServer server;

  public static void main(String[] args) throws Exception {
    System.out.println("serving on port " + new PackageServer(Path.of(args[0]), Integer.parseInt(args[1])).server.getAddress().getPort());
  }

  public PackageServer(Path folder, int port) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of("stubs/dorvotia.p12"))) { store.load(in, "dorvotia".toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "dorvotia".toCharArray());
    // Plain "TLS": beside Robolectric's Conscrypt a SunJSSE server fails its handshakes.
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/app-packages/", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(range == null ? "" : range);
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/app-packages/".length())).normalize();
      byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
      int from = body != null && range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
      if (body == null || from > 0 && from >= body.length) {
        exchange.sendResponseHeaders(body == null ? 404 : 416, -1);
        exchange.close();
        return;
      }
      if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
      exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
      try (var out = exchange.getResponseBody()) { out.write(body, from, body.length - from); }
    });
    server.start();
  }
}
