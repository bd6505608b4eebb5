/*
 * Serves files over HTTP from one or more base directories, answering some paths instead from
 * responses fetched from URLs in advance. main parses command-line options into shared static
 * state (base list, MIME table, welcome file, proxy cache) and then starts a server whose single
 * handler answers every path. The handler checks the cache first, then tries each base directory
 * in order and sends the first readable regular file, or a 404 with a short text body. Proxy
 * entries are fetched when their constructor runs, and each successful fetch registers itself in
 * the cache.
 */
package com.syronor.util;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;

public class FileServer
{
    /**
     * Directories searched in command-line order; main adds "." when none is given.
     */
    static LinkedList<String> baseList = new LinkedList<String>();
    /**
     * Keys are lowercase extensions including the dot; -mime options add or replace entries after
     * these defaults.
     */
    static HashMap<String,String> mimeTypes = new HashMap<String,String>();
    /**
     * Maps a request path to a fetched response; entries are added only by the CacheEntry
     * constructor.
     */
    static HashMap<String,CacheEntry> cache = new HashMap<String,CacheEntry>();

    static String NOT_FOUND = "Not found";
    /**
     * When set, replaces every request path that is empty or ends in "/", whatever directory it
     * names.
     */
    static String welcomeFile = null;

    static
    {
        mimeTypes.put(".json", "application/json");
        mimeTypes.put(".xls" , "application/msexcel");
        mimeTypes.put(".ppt" , "application/mspowerpoint");
        mimeTypes.put(".bin" , "application/octet-stream");
        mimeTypes.put(".exe" , "application/octet-stream");
        mimeTypes.put(".pdf" , "application/pdf");
        mimeTypes.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypes.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypes.put(".xhtml", "application/xhtml+xml");
        mimeTypes.put(".tar" , "application/tar");
        mimeTypes.put(".tcl" , "application/tcl");
        mimeTypes.put(".zip" , "application/zip");
        mimeTypes.put(".au"  , "audio/basic");
        mimeTypes.put(".snd" , "audio/basic");
        mimeTypes.put(".wav" , "audio/x-wav");
        mimeTypes.put(".svg" , "image/svg+xml");
        mimeTypes.put(".gif" , "image/gif");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".png" , "image/png");
        mimeTypes.put(".tiff", "image/tiff");
        mimeTypes.put(".tif" , "image/tiff");
        mimeTypes.put(".ico" , "image/x-icon");
        mimeTypes.put(".csv" , "text/comma-separated-values");
        mimeTypes.put(".css" , "text/css");
        mimeTypes.put(".htm" , "text/html");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".txt" , "text/plain");
        mimeTypes.put(".js"  , "text/javascript");
        mimeTypes.put(".xml" , "text/xml");
    }

    /**
     * Takes the text from the last dot and lowercases it, so "/docs/Report.PDF" gives ".pdf" and
     * "application/pdf"; a path with no dot or an unlisted extension gets
     * "application/octet-stream".
     */
    static String getMime(String path)
    {
        String mime = null;

        if (path != null && path.length() > 0)
        {
            int dot = path.lastIndexOf('.');
            if (dot >= 0)
            {
                String type = path.substring(dot).toLowerCase();
                mime = mimeTypes.get(type);
            }
        }

        return (mime != null ? mime : "application/octet-stream");
    }

    public static void main(String[] args) throws Exception 
    {
        int port = 8000;
        // Each recognised option reads the next argument as its value by advancing i, so that
        // value is not parsed as an option itself.
        for (int i=0 ; i<args.length ; i++)
        {
            if ("-port".equals(args[i]))
                port = Integer.parseInt(args[++i]);
            else if ("-base".equals(args[i]))
                baseList.add(args[++i]);
            else if ("-mime".equals(args[i]))
            {
                // "-mime .md=text/markdown" splits at the first "=" only, so the MIME type may
                // itself contain "=".
                String[] mime = args[++i].split("=", 2);
                mimeTypes.put(mime[0], mime[1]);
            }
            else if ("-welcome".equals(args[i]))
                welcomeFile = args[++i];
            else if ("-proxy".equals(args[i]))
            {
                String[] entry = args[++i].split("=", 2);
                new CacheEntry(entry[0], entry[1]);
            }
            else
                System.err.println("unknown argument: " + args[i]);
        }

        if (baseList.isEmpty()) baseList.add(".");

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new GetHandler());
        // A null executor makes the server use its default executor.
        server.setExecutor(null);
        server.start();
    }

    static class GetHandler implements HttpHandler 
    {
        public void handle(HttpExchange req) throws IOException 
        {
            String path = req.getRequestURI().getPath();
            if ((path == null || path.length() == 0 || path.endsWith("/")) &&
                welcomeFile != null)
                path = welcomeFile;

            byte[] data;
            int status;

            CacheEntry entry;
            // A cached path takes precedence over any file of the same name in the base
            // directories.
            if ((entry=cache.get(path)) != null) {
                entry.handle(req, path);
                return;
            } else if (path != null && path.endsWith(".map") &&
                       (entry=cache.get(path.substring(0,path.length()-4))) != null) {
                entry = new CacheEntry(path, entry.url + ".map");
                if (entry.content != null) {
                    entry.handle(req, path);
                    return;
                }
            }

            // paths with ".." segments could leave the base directories
            boolean traversal = path != null &&
                ("/" + path.replace('\\', '/') + "/").contains("/../");

            // Autoboxing true yields the cached Boolean.TRUE, so the identity comparisons below
            // detect a readable file.
            Boolean canRead = null;
            File file = null;
            for (String base:baseList) {
                file = new File(base,path);
                // When traversal is true, every base yields false and the request ends in 404.
                canRead = !traversal && file.canRead() && file.isFile();
                if (canRead == Boolean.TRUE)
                    break;
            }

            if (canRead == Boolean.TRUE)
            {
                status = 200;

                Headers resp = req.getResponseHeaders();
                resp.add("Content-Type", getMime(path));

                // The whole file is held in memory and sent as a single body.
                data = new byte[(int)file.length()];
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                bis.read(data, 0, data.length);
                bis.close();
            }
            else
            {
                status = 404;
                data = NOT_FOUND.getBytes();
            }

            // Logs the status and path, plus the body size for successful responses.
            System.out.println("["+status+"] "+path+(status<300?" ("+data.length+" bytes)":""));
            req.sendResponseHeaders(status, data.length);
            OutputStream os = req.getResponseBody();
            os.write(data, 0, data.length);
            os.close();
        }
    }

    // support for caching a file from a proxy
    static class CacheEntry {
        String path, url, contentType;
        byte[] content;
        int status;

        /**
         * Fetches the URL at once and caches the result under path, unless the fetch failed.
         */
        CacheEntry(String path, String url) {
            try {
                this.path = path;
                this.url = url;
                URLConnection conn = new URL(url).openConnection();
                // Whatever type the connection reports is replayed unchanged by handle.
                contentType = conn.getContentType();
                if (conn instanceof HttpURLConnection) {
                    status = ((HttpURLConnection)conn).getResponseCode();
                } else {
                    // Non-HTTP URLs such as file: have no response code, so success is assumed.
                    status= 200;
                }
                try (InputStream in = conn.getInputStream()) {
                    // getContentLength returns -1 when the length is unknown, and toByteArray then
                    // starts from its minimum buffer.
                    content = toByteArray(in, conn.getContentLength());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure content stays null and the entry is not cached, so requests for path
                // fall through to the base directories.
                status = 500;
            }
            System.out.println("["+status+"] "+url+(status<300?" ("+content.length+" bytes)":""));
            if (content != null) cache.put(path, this);
        }

        /**
         * Replays the stored status, type and bytes on every request, so an upstream error status
         * is relayed to the client as well.
         */
        public void handle(HttpExchange req, String path) throws IOException {
            Headers resp = req.getResponseHeaders();
            resp.add("Content-Type", contentType);
            System.out.println("["+status+"] "+path+(status<300?" ("+content.length+" bytes)":""));
            req.sendResponseHeaders(status, content.length);
            OutputStream os = req.getResponseBody();
            os.write(content, 0, content.length);
            os.close();
        }
    }

    /**
     * Read the given input stream into a byte array through its end.
     * @param is the to-be-read InputStream
     * @param bufferSize estimated size or -1 if unknown
     * @return all bytes from the input stream
     * @throws IOException
     */
    static byte[] toByteArray(InputStream is, int bufferSize) throws IOException {
        // Capacity is at least 10240 bytes, so an estimate of -1 still starts at 10 KB; the buffer
        // grows beyond any estimate as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(bufferSize, 10240));
        byte[] data = new byte[10240];
        int c;

        // Loops until read returns -1 at end of stream; a read of zero bytes simply writes
        // nothing.
        while ((c = is.read(data, 0, data.length)) >= 0) {
            buffer.write(data, 0, c);
        }

        buffer.flush();
        return buffer.toByteArray();
    }
}
