/*
 * Starts one FileServer in-process on a free port with two base directories, an extra MIME
 * mapping, a welcome file and four proxy rules that point at file: URLs in a temporary directory,
 * then checks its answers over real HTTP. The start method writes every fixture file before
 * calling main, so each base and proxy target already exists. Tests send requests through get and
 * check status, body and, when given, Content-Type through assertResponse. All tests share the one
 * server and the static port.
 */
package com.syronor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileServerTest
{
    @TempDir
    static Path dir;
    static int port;

    // main keeps its settings in static fields, so the server is started once for all tests.
    @BeforeAll
    static void start() throws Exception
    {
        write("a/one.txt", "first");
        write("b/one.txt", "second");
        write("b/data.xls", "sheet");
        write("a/data.xyz", "raw");
        write("a/notes.md", "# notes");
        write("a/index.html", "welcome");
        // This file sits above both base directories, so the "/../secret.txt" request checks that
        // a path cannot climb out of a base.
        write("secret.txt", "outside");
        write("a/lib.js", "local lib");
        write("a/dead.js", "local dead");
        write("origin/lib.js", "proxied lib");
        write("origin/lib.js.map", "proxied map");
        write("origin/app.css", "proxied css");
        write("origin/lib=2.js", "proxied lib 2");
        // Binding port 0 makes the system pick a free port; the socket is closed again so the
        // server can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // For an existing directory toUri ends with a slash, so file names can be appended
        // directly.
        String origin = dir.resolve("origin").toUri().toString();
        FileServer.main(new String[] {
            "-port", "" + port,
            "-base", dir.resolve("a").toString(),
            "-base", dir.resolve("b").toString(),
            "-mime", ".md=text/markdown; charset=UTF-8",
            "-welcome", "/index.html",
            "-proxy", "/lib.js=" + origin + "lib.js",
            "-proxy", "/app.css=" + origin + "app.css",
            "-proxy", "/lib2.js=" + origin + "lib=2.js",
            "-proxy", "/dead.js=" + origin + "missing.js" });
    }

    static void write(String name, String text) throws Exception
    {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static HttpResponse<String> get(String path) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    static void assertResponse(int status, String body, String type, HttpResponse<String> response)
    {
        assertEquals(status, response.statusCode());
        assertEquals(body, response.body());
        // A null type skips the header check, which the proxied and 404 cases use.
        if (type != null)
            assertEquals(type, response.headers().firstValue("Content-Type").orElse(null));
    }

    @Test
    void servesFilesFromBasesInOrder() throws Exception
    {
        // Both a and b hold one.txt; getting "first" shows that base a, listed first, wins.
        assertResponse(200, "first", "text/plain", get("/one.txt"));
        assertResponse(200, "sheet", "application/msexcel", get("/data.xls"));
        // The .xyz extension has no mapping, so the generic binary type is expected.
        assertResponse(200, "raw", "application/octet-stream", get("/data.xyz"));
        assertResponse(404, "Not found", null, get("/missing.txt"));
        assertResponse(404, "Not found", null, get("/../secret.txt"));
    }

    @Test
    void mimeOptionAddsType() throws Exception
    {
        assertResponse(200, "# notes", "text/markdown; charset=UTF-8", get("/notes.md"));
    }

    @Test
    void welcomeFileServedForSlash() throws Exception
    {
        assertResponse(200, "welcome", "text/html", get("/"));
    }

    @Test
    void proxyServesFetchedBytesAheadOfLocalFiles() throws Exception
    {
        // A local a/lib.js also exists, so "proxied lib" shows the proxy rule is checked before
        // the bases.
        assertResponse(200, "proxied lib", null, get("/lib.js"));
        // the URL is kept whole after the first "="
        assertResponse(200, "proxied lib 2", null, get("/lib2.js"));
        // a failed fetch is not cached, so the base directories answer
        assertResponse(200, "local dead", "text/javascript", get("/dead.js"));
    }

    @Test
    void mapFetchedBesideProxiedPath() throws Exception
    {
        // No rule names lib.js.map; the server fetches it from origin beside the proxied lib.js.
        assertResponse(200, "proxied map", null, get("/lib.js.map"));
        // a failed .map fetch is not cached either, so it is tried again on each request
        assertResponse(404, "Not found", null, get("/app.css.map"));
        assertResponse(404, "Not found", null, get("/app.css.map"));
    }
}
