package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import calrarel.CalraRel;

/**
 * Sends the entries of AppContext.sendQueue, one POST each, to the host that enqueueCommand
 * picked from "newproxy" (hostNames; after the login the session's listIndex chooses among
 * them), and turns each reply into AppContext.messages. Ends once it is no longer
 * AppContext.proxyThread.
 * Wire format: the body is the entry as UTF-8 text, one command a line; the URL carries the
 * session (sessionId) as "?sid=". The reply is a run of frames [lenHi][lenLo][type]..., len
 * counting the bytes after the two length bytes: type 0 is a String message in UTF-8, any other
 * type a packet kept whole as byte[]. A reply to "#map 60 NAME" is the map's bytes, nothing else.
 */
public final class ProxyThread extends Thread {

   public final void run() {
      while(AppContext.proxyThread == this) {
         String command = null;
         // The head is read and removed under the queue's lock, so the two steps stay one.
         synchronized(AppContext.sendQueue) {
            if(AppContext.sendQueue.size() > 0) {
               command = (String)AppContext.sendQueue.elementAt(0);
               AppContext.sendQueue.removeElementAt(0);
            }
         }

         try {
            if(command == null) {
               // Nothing to send: poll again after 50 ms.
               Thread.sleep(50L);
               continue;
            }

            byte[] reply = post(command);
            // A login started meanwhile: this reply belongs to the old session.
            if(AppContext.proxyThread != this) {
               return;
            }

            // A map reply is the raw map bytes, not frames. An empty reply leaves the cache as it
            // was. The key is the last word: "#map 60 NAME" gives "NAME".
            if(command.startsWith("#map ")) {
               if(reply.length > 0) {
                  AppContext.cacheValue = reply;
                  AppContext.cacheKey = command.substring(command.lastIndexOf(' ') + 1);
               }
            } else {
               readReply(reply);
            }
         } catch (Exception e) {
            CalraRel.out.println("send failed: " + command);
            e.printStackTrace();
         }

         // Runs after every command, sent or failed, unless a newer thread has taken over.
         if(AppContext.proxyThread == this) {
            AppContext.toastTimer = -1;
         }
      }
   }

   private static byte[] post(String command) throws Exception {
      // The modulo keeps listIndex in range: with 3 hosts, listIndex 5 picks host 2.
      String host = AppContext.hostNames[AppContext.listIndex % AppContext.hostNames.length];
      HttpConnection connection = null;
      OutputStream out = null;
      InputStream in = null;
      try {
         // The last argument asks the connection to raise timeout exceptions.
         connection = (HttpConnection)Connector.open((new StringBuffer()).append("http://").append(host).append("/?sid=").append(AppContext.sessionId).toString(), Connector.READ_WRITE, true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
         byte[] body = command.getBytes("UTF-8");
         connection.setRequestProperty("Content-Length", "" + body.length);
         out = connection.openOutputStream();
         out.write(body);
         // Setting out to null keeps the finally block from closing the stream a second time.
         out.close();
         out = null;
         int status;
         // Any status but 200 throws, so the body is never read as frames.
         if((status = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
            throw new Exception("HTTP " + status);
         }

         in = connection.openInputStream();
         ByteArrayOutputStream reply = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int read;
         while((read = in.read(buffer)) != -1) {
            reply.write(buffer, 0, read);
         }

         return reply.toByteArray();
      } finally {
         // Close errors are swallowed so they neither hide the returned reply nor replace the
         // exception already thrown.
         try {
            if(out != null) {
               out.close();
            }

            if(in != null) {
               in.close();
            }

            if(connection != null) {
               connection.close();
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Adds each frame to messages. A String "<set KEY>VALUE" is not shown: it becomes setting KEY
    * (this is how the server hands out an account), and the settings are then saved to "kop".
    */
   static void readReply(byte[] reply) throws Exception {
      boolean changed = false;
      int pos = 0;
      // A frame needs at least three bytes left: two length bytes and the type byte.
      while(pos + 2 < reply.length) {
         int length = (reply[pos] & 255) << 8 | reply[pos + 1] & 255;
         // A zero length or a frame running past the end stops parsing. Frames before it are kept
         // and the rest is dropped.
         if(length < 1 || pos + 2 + length > reply.length) {
            break;
         }

         if(reply[pos + 2] == 0) {
            // The text follows the type byte, so it is length - 1 bytes: 00 03 00 'h' 'i' gives
            // "hi".
            String text = new String(reply, pos + 3, length - 1, "UTF-8");
            int end;
            if(text.startsWith("<set ") && (end = text.indexOf(">")) > 0) {
               // "<set a>b" puts setting "a" to "b".
               AppContext.putSetting(text.substring(5, end), text.substring(end + 1));
               changed = true;
            } else {
               AppContext.messages.addElement(text);
            }
         } else {
            // The packet keeps its two length bytes, so packet[2] is still the type.
            byte[] packet = new byte[length + 2];
            System.arraycopy(reply, pos, packet, 0, packet.length);
            AppContext.messages.addElement(packet);
         }

         pos += length + 2;
      }

      // Saved once per reply, however many settings it held.
      if(changed) {
         AppContext.saveSettings();
      }
   }
}
