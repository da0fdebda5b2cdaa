/*
 * Opens the reset-password screen from the home list and checks the reply to each request. It then
 * runs the auth check on a side thread and dismisses that check's popup with FIRE. A second test
 * runs HttpClient through a local HttpServer that stands in as the gateway, records the
 * X-Online-Host and Cookie headers of each request, and checks cookies are kept per host.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Reset password and the auth check against the PA URL; HttpClient's cookies and X-Online-Host. */
public class ResetPasswordTest
{
   @BeforeClass
   public static void start() throws Exception
   {
      AppHarness.start("alice");
   }

   static void reset(ResetPasswordScreen s, String user, String pw, String reply) throws Exception
   {
      s.setUsername(user);
      // newPasswordField is private, so reflection reaches it to set the new password.
      java.lang.reflect.Field f = ResetPasswordScreen.class.getDeclaredField("newPasswordField");
      f.setAccessible(true);
      ((TextInput)f.get(s)).setText(pw);
      s.handleCommand(ScreenOwner.okCommand);
      AppHarness.waitFor(() -> s.popup != null && reply.equals(s.popup.text), 15000);
   }

   static boolean accepts(ResetPasswordScreen s, String user, String message) throws Exception
   {
      // accepts blocks while its popup is open, so it runs on its own thread and FIRE closes the
      // popup. r starts true, so a call that has not returned within the 5 s join makes the
      // assertFalse fail.
      boolean[] r = { true };
      Thread t = new Thread(() -> r[0] = s.accepts(user));
      t.start();
      AppHarness.waitFor(() -> s.popup != null && s.popup.text.startsWith(message), 15000);
      AppHarness.press(Canvas.FIRE);
      t.join(5000);
      return r[0];
   }

   @Test
   public void resetsPasswordAndChecksAuth() throws Exception
   {
      // Six DOWN presses from the home list select the reset-password row.
      for (int i = 0; i < 6; i++)
         AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      ResetPasswordScreen s = ResetPasswordScreen.instance;
      assertSame(s, AppHarness.current());
      // OK with empty fields shows a prompt.
      s.handleCommand(ScreenOwner.okCommand);
      assertEquals("Please input username and password.", s.popup.text);
      // The name " Bob ", with spaces around it, still gets the success reply.
      reset(s, " Bob ", "kiwi", "Password has been reset.");
      reset(s, "zed", "kiwi", "Could not reset password.");

      // An accepted account returns true with no popup.
      assertTrue(s.accepts("alice"));
      assertNull(s.popup);
      assertFalse(accepts(s, "carol", "This account is disabled"));
      assertFalse(accepts(s, "zed", "Sorry. Authentication failed."));
   }

   @Test
   public void httpClientKeepsCookiesPerHostThroughGateway() throws Exception
   {
      Vector seen = new Vector();
      HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      h.createContext("/", ex -> {
         seen.addElement(ex.getRequestHeaders().getFirst("X-Online-Host") + " " + ex.getRequestHeaders().getFirst("Cookie"));
         // Each reply sets id to the number of requests seen so far, so the nth reply sets id=n.
         ex.getResponseHeaders().add("Set-Cookie", "id=" + seen.size());
         ex.sendResponseHeaders(200, 2);
         ex.getResponseBody().write("ok".getBytes());
         ex.close();
      });
      h.start();
      String gateway = "127.0.0.1:" + h.getAddress().getPort();
      HttpClient c = new HttpClient();
      for (String url : new String[] { "http://pa.example/a", "http://pa.example/b", "http://other.example/c", "http://pa.example/d", "http://pa.example" })
         assertEquals("ok", StringUtil.fromBytes((byte[])c.requestUrl(gateway, url, "GET", null, null, null)));
      h.stop(0);
      // Requests 1 and 3 carry no cookie, since they are the first to each host. Request 2 sends
      // id=1 and request 4 sends id=2, the last value set for pa. Request 5 sends id=4, not the
      // id=3 that other.example received.
      assertEquals("[pa.example null, pa.example id=1, other.example null, pa.example id=2, pa.example id=4]", seen.toString());
   }
}
