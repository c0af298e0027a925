/*
 * Stand-in for the game's server, which is not available. A plain HTTP server on 127.0.0.1 that
 * answers the client's commands (sent by unnamed.ProxyThread) from a reply table kept in a text
 * file, stubs/server/replies.txt, whose top describes its format. It logs each request it gets.
 *
 * Wire format: the client POSTs to http://HOST/?sid=SESSION one queued entry as UTF-8 text, one
 * command a line. The reply body is, for each command in turn, the replies of the table entry
 * whose key is the longest start of that command: a String as a frame [lenHi][lenLo][0][UTF-8],
 * a binary packet as [lenHi][lenLo][type]..., raw bytes as they are (the map's bytes for
 * "#map 60 NAME"). len counts the bytes after the two length bytes.
 *
 * Start: java -cp CLASSES server.GameServer [PORT [TABLE]] (defaults 8765, stubs/server/replies.txt)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {

   public static final int DEFAULT_PORT = 8765;

   /** Every command received, in order, as sent. */
   public final Vector received = new Vector();
   public PrintStream log = System.out;
   // the keys and, at the same index, the bytes that answer them
   private final Vector keys = new Vector();
   private final Vector replies = new Vector();
   private HttpServer http;

   public GameServer(String tableFile) throws IOException {
      InputStream in = new FileInputStream(tableFile);
      String table;
      try {
         table = new String(readAll(in), "UTF-8");
      } finally {
         in.close();
      }

      Vector entryKeys = new Vector();
      ByteArrayOutputStream entry = new ByteArrayOutputStream();
      boolean afterKey = false;
      int lineNo = 0;
      int pos = 0;
      while(pos < table.length()) {
         int end = table.indexOf('\n', pos);
         if(end < 0) {
            end = table.length();
         }

         String line = table.substring(pos, end);
         pos = end + 1;
         ++lineNo;
         if(line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }

         char kind = line.length() == 0 ? '#' : line.charAt(0);
         if(kind == '@') {
            // @ lines right below each other share one entry; any other line ends the keys
            if(!afterKey) {
               addEntry(entryKeys, entry.toByteArray());
               entryKeys.removeAllElements();
               entry.reset();
            }

            entryKeys.addElement(unescape(line.substring(1)));
            afterKey = true;
            continue;
         }

         afterKey = false;
         if(kind == '#') {
            continue;
         }

         if(entryKeys.isEmpty() || line.length() < 2 || line.charAt(1) != ' ') {
            throw new IOException(tableFile + ":" + lineNo + ": not a table line: " + line);
         }

         String text = line.substring(2);
         if(kind == 's') {
            byte[] bytes = unescape(text).getBytes("UTF-8");
            writeLength(entry, bytes.length + 1);
            entry.write(0);
            entry.write(bytes);
         } else if(kind == 'p') {
            byte[] bytes = hex(text);
            writeLength(entry, bytes.length);
            entry.write(bytes);
         } else if(kind == 'r') {
            entry.write(hex(text));
         } else {
            throw new IOException(tableFile + ":" + lineNo + ": unknown kind '" + kind + "'");
         }
      }

      addEntry(entryKeys, entry.toByteArray());
   }

   private void addEntry(Vector entryKeys, byte[] reply) {
      for(int i = 0; i < entryKeys.size(); ++i) {
         keys.addElement(entryKeys.elementAt(i));
         replies.addElement(reply);
      }
   }

   /** The bytes that answer one command: those of the longest key it starts with, else none. */
   public byte[] answer(String command) {
      int best = -1;
      for(int i = 0; i < keys.size(); ++i) {
         String key = (String)keys.elementAt(i);
         if(command.startsWith(key) && (best < 0 || key.length() > ((String)keys.elementAt(best)).length())) {
            best = i;
         }
      }

      return best < 0 ? new byte[0] : (byte[])replies.elementAt(best);
   }

   /** Listens on 127.0.0.1 at port (0 picks a free one) and returns the port. */
   public int start(int port) throws IOException {
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.createContext("/", this);
      http.start();
      return http.getAddress().getPort();
   }

   public void stop() {
      http.stop(0);
   }

   public void handle(HttpExchange exchange) throws IOException {
      byte[] body = readAll(exchange.getRequestBody());
      log.println("<- " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
      if(exchange.getRequestURI().getPath().equals("/photo")) {
         logPhoto(body);
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
         return;
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      String text = new String(body, "UTF-8");
      int pos = 0;
      while(pos < text.length()) {
         int end = text.indexOf('\n', pos);
         if(end < 0) {
            end = text.length();
         }

         String command = text.substring(pos, end);
         pos = end + 1;
         received.addElement(command);
         byte[] reply = answer(command);
         log.println("   " + escape(command) + "  -> " + reply.length + " bytes");
         out.write(reply);
      }

      byte[] bytes = out.toByteArray();
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
      OutputStream os = exchange.getResponseBody();
      os.write(bytes);
      os.close();
   }

   /**
    * A photo from unnamed.PhotoUploader (the "photo" setting's path): usr 0x1D pwd 0x1A name 0x00,
    * 2-byte length (low byte first), PNG, chain-XORed as AppContext.chainXorBytes does.
    */
   private void logPhoto(byte[] body) throws IOException {
      for(int i = body.length - 1; i > 0; --i) {
         body[i] ^= body[i - 1];
      }

      body[0] ^= (byte)body.length;
      int end = 0;
      while(end < body.length && body[end] != 0) {
         ++end;
      }

      String head = new String(body, 0, end, "UTF-8");
      int length = (body[end + 1] & 255) | (body[end + 2] & 255) << 8;
      log.println("   photo \"" + head.substring(head.indexOf('\u001a') + 1) + "\" from " + head.substring(0, head.indexOf('\u001d')) + ": PNG of " + length + " bytes, " + (body.length - end - 3) + " came");
   }

   private static void writeLength(ByteArrayOutputStream out, int length) throws IOException {
      if(length > 0x7fff) {
         throw new IOException("a reply of " + length + " bytes does not fit its 2-byte length");
      }

      out.write(length >> 8);
      out.write(length & 255);
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while((read = in.read(buffer)) != -1) {
         out.write(buffer, 0, read);
      }

      return out.toByteArray();
   }

   private static byte[] hex(String text) throws IOException {
      StringBuffer digits = new StringBuffer();
      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) != ' ') {
            digits.append(text.charAt(i));
         }
      }

      if(digits.length() % 2 != 0) {
         throw new IOException("odd number of hex digits: " + text);
      }

      byte[] bytes = new byte[digits.length() / 2];
      for(int i = 0; i < bytes.length; ++i) {
         bytes[i] = (byte)Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
      }

      return bytes;
   }

   /** Turns \\uXXXX into its character and \\\\ into one backslash. */
   static String unescape(String text) {
      StringBuffer out = new StringBuffer();
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if(c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '\\') {
            ++i;
         } else if(c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
            c = (char)Integer.parseInt(text.substring(i + 2, i + 6), 16);
            i += 5;
         }

         out.append(c);
      }

      return out.toString();
   }

   /** The log's form of a command: control characters as \\uXXXX. */
   static String escape(String text) {
      StringBuffer out = new StringBuffer();
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if(c < 32) {
            String code = Integer.toHexString(c);
            out.append("\\u00").append(code.length() < 2 ? "0" : "").append(code);
         } else {
            out.append(c);
         }
      }

      return out.toString();
   }

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      String table = args.length > 1 ? args[1] : "stubs/server/replies.txt";
      GameServer server = new GameServer(table);
      port = server.start(port);
      server.log.println("game server stand-in on 127.0.0.1:" + port + ", replies from " + table);
   }
}
