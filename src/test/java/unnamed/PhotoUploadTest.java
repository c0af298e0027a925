package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The server's "<photo>" message: take a photo with the camera stand-in, name it, pick the network, send it by HTTP POST. */
public class PhotoUploadTest {

   private HttpServer server;
   private String address;
   private volatile byte[] received;
   private volatile String via;
   private PhotoUploader uploader;

   @Before
   public void setUp() throws Exception {
      Panels.start();
      AppContext.putSetting("usr", "demo");
      AppContext.putSetting("pwd", "demo1");
      // takes "/photo" (200) and nothing else (500)
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) throws java.io.IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for(int b = in.read(); b >= 0; b = in.read()) {
               body.write(b);
            }

            via = exchange.getRequestHeaders().getFirst("X-Online-Host");
            received = body.toByteArray();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/photo") ? 200 : 500, -1);
            exchange.close();
         }
      });
      server.start();
      address = "127.0.0.1:" + server.getAddress().getPort();
      AppContext.putSetting("photoproxy", address);
      AppContext.messages.addElement("<photo>");
      Panels.frame(-1000);
      Field listener = Displayable.class.getDeclaredField("listener");
      listener.setAccessible(true);
      uploader = (PhotoUploader)listener.get(AppContext.currentDisplayable);
   }

   @After
   public void tearDown() {
      uploader.player.close();
      server.stop(0);
   }

   private void press(String label) {
      uploader.commandAction(new Command(label, Command.OK, 1), uploader.form);
   }

   private void takeAndName(String name) {
      press("拍照");
      uploader.nameField.setString(name);
      press("确定");
   }

   @Test
   public void photoIsPostedThroughNetworkAToThePhotoAddress() throws Exception {
      AppContext.putSetting("photo", "http://" + address + "/photo");
      takeAndName("黄金梅利号");
      press("发送");
      for(int i = 0; i < 100 && !AppContext.messages.contains("<pmg>照片发送成功"); ++i) {
         Thread.sleep(50L);
      }

      assertTrue(AppContext.messages.contains("<pmg>照片发送成功"));
      assertEquals(address, via);
      byte[] body = received;
      AppContext.xorMaskBytes(body, (byte)body.length);
      byte[] head = "demo\u001ddemo1\u001a黄金梅利号\u0000".getBytes("UTF-8");
      byte[] png = uploader.photoData;
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      expected.write(head);
      expected.write(png.length & 255);
      expected.write(png.length >> 8);
      expected.write(png);
      assertArrayEquals(expected.toByteArray(), body);
      assertEquals("PNG", new String(png, 1, 3, "UTF-8"));
   }

   @Test
   public void backOnTheViewfinderOrTheNameScreenReleasesTheCamera() throws Exception {
      press("返回");
      assertEquals(Player.CLOSED, uploader.player.getState());
      AppContext.messages.addElement("<photo>");
      Panels.frame(-1000);
      Field listener = Displayable.class.getDeclaredField("listener");
      listener.setAccessible(true);
      uploader = (PhotoUploader)listener.get(AppContext.currentDisplayable);
      press("拍照");
      press("返回");
      assertEquals(Player.CLOSED, uploader.player.getState());
   }

   @Test
   public void nameShorterThanFourIsRefused() {
      takeAndName("梅利");
      assertEquals(1, uploader.state);
      assertEquals("您输入的名字太短了(4~16字)！！！", uploader.nameField.getLabel());
   }

   private static boolean shows(String label) {
      Displayable shown = AppContext.currentDisplayable;
      return shown instanceof Form && label.equals(((Form)shown).get(0).getLabel());
   }

   @Test
   public void failedSendOffersTheNetworkChoiceAgain() throws Exception {
      AppContext.putSetting("photo", "http://" + address + "/full");
      takeAndName("黄金梅利号");
      uploader.networkChoice.setSelectedIndex(1, true);
      press("发送");
      for(int i = 0; i < 100 && !shows("发送失败，请重新选择网络"); ++i) {
         Thread.sleep(50L);
      }

      ChoiceGroup choice = (ChoiceGroup)((Form)AppContext.currentDisplayable).get(0);
      assertEquals("发送失败，请重新选择网络", choice.getLabel());
      assertEquals(1, choice.getSelectedIndex());
   }
}
