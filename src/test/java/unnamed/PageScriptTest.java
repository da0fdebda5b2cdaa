/*
 * Runs the browser against pages served by the local test server and checks what their links,
 * forms and scripts do: page text, cache entries, alerts, opened screens and the SMS outbox file.
 * Class setup points the SMS outbox at a temp file and the camera capture at a fixed image, then
 * starts the harness. The properties are set before the start so the app can read them. The
 * helpers open a page by name and wait for its title, follow a text link with FIRE, and read and
 * then close the next alert. All tests share one running app.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Forms, page scripts and device actions, run from links and replies through BrowserController. */
public class PageScriptTest
{
   /**
    * Temp file that receives sent messages through the sms.outbox property. The media test reads
    * its first line back.
    */
   static File outbox;

   @BeforeClass
   public static void start() throws Exception
   {
      outbox = File.createTempFile("sms", ".txt");
      System.setProperty("sms.outbox", outbox.getPath());
      System.setProperty("capture.image", "stubs/server/data/img/photo.png");
      AppHarness.start("alice");
   }

   static String url(String name) { return "http://localhost:" + AppHarness.port + "/page/" + name; }

   /** Waits until the page is shown and idle for 250 ms: a page shown from the cache may be refreshed at once. */
   static BrowserPage page(String title) throws Exception
   {
      // loadingPage is null once the controller has no page load in progress. Together with the
      // title, this tells the wanted page is shown and done.
      AppHarness.waitSettled(() -> AppHarness.current() instanceof BrowserPage && title.equals(((BrowserPage)AppHarness.current()).getTitle())
         && ((BrowserPage)AppHarness.current()).controller.loadingPage == null, 10000);
      return (BrowserPage)AppHarness.current();
   }

   static BrowserPage open(String name, String title) throws Exception
   {
      BrowserScreen.getInstance().openUrl(url(name), true);
      return page(title);
   }

   /**
    * Joins the content of every TextItem, one per line, and skips other items. Callers use
    * contains, so matches do not depend on layout.
    */
   static String texts(ItemListScreen p)
   {
      String s = "";
      for (int i = 0; i < p.items.size(); i++)
         s += p.items.elementAt(i) instanceof TextItem ? ((TextItem)p.items.elementAt(i)).content + "\n" : "";
      return s;
   }

   /**
    * Selects the last TextItem whose content equals the text exactly, then presses FIRE. If none
    * matches, FIRE acts on whatever was already selected.
    */
   static void follow(String text)
   {
      ItemListScreen p = (ItemListScreen)AppHarness.current();
      for (int i = 0; i < p.items.size(); i++)
         if (p.items.elementAt(i) instanceof TextItem && text.equals(((TextItem)p.items.elementAt(i)).content))
            p.setSelectedIndex(i);
      AppHarness.press(Canvas.FIRE);
   }

   static String alert() throws Exception
   {
      MainCanvas c = AppHarness.current();
      // Skips popup text that ends in "...", so a progress message is not taken as the answer.
      // closeDialog clears the popup, so the next call waits for a new one.
      AppHarness.waitFor(() -> c.popup != null && c.popup.text != null && !c.popup.text.endsWith("..."), 10000);
      String s = c.popup.text;
      c.closeDialog();
      return s;
   }

   @Test
   public void formIsSavedThenPosted() throws Exception
   {
      BrowserPage home = open("index", "Home");
      // nativeMode is on only for this block and is reset in finally, so a failed assertion does
      // not leave it set for the tests that follow.
      home.controller.nativeMode = true;
      try
      {
         BrowserPage plain = open("form", "Form");
         // Finds the input named nick and sets its text through onEdited, as an edit by the user
         // would.
         for (int i = 0; i < plain.items.size(); i++)
            if ("nick".equals(((FormItem)plain.items.elementAt(i)).name))
               ((TextInput)plain.items.elementAt(i)).onEdited("Ned");
         follow("Send");
         assertTrue(texts(page("Saved")).contains("Nick: Ned"));
         // The reply is cached under the saved URL. After key -7 back to Home and then Forward,
         // the page still shows Ned.
         assertTrue(RecordCache.hasData(url("saved")));
         MainCanvas.screens.dispatchKey(-7);
         page("Home");
         BrowseTest.pick((BrowserPage)AppHarness.current(), "Forward");
         assertTrue(texts(page("Saved")).contains("Nick: Ned"));
      }
      finally
      {
         home.controller.nativeMode = false;
      }

      BrowserPage form = open("form", "Form");
      // Without nativeMode, the test waits until the saved page is cached and the form has no
      // pending fill before it edits the field.
      AppHarness.waitFor(() -> RecordCache.hasData(url("saved")) && !form.formPending, 10000);
      for (int i = 0; i < form.items.size(); i++)
         if ("nick".equals(((FormItem)form.items.elementAt(i)).name))
            ((TextInput)form.items.elementAt(i)).onEdited("Ally");
      follow("Send");
      assertTrue(texts(page("Saved")).contains("Nick: Ally"));
   }

   @Test
   public void scriptsRunTheirCommands() throws Exception
   {
      open("index", "Home");
      follow("Script reply");
      BrowserPage home = page("Home");
      // The script reply ends on Home, and no cache entry exists for the bye page.
      assertFalse(RecordCache.hasData(url("bye")));

      long t = System.currentTimeMillis();
      // Script lines are split by CRLF and a line's parameters by a tab. sleep?ms=300 makes the
      // call take at least 300 ms. The alert read next is "Stay", shown with popup mode 1.
      home.controller.processUrlLines(home, null, "showMsgBox?msg=Hi\tautoDismiss=1\r\nsleep?ms=300\r\nshowMsgBox?msg=Stay", false);
      assertTrue(System.currentTimeMillis() - t >= 300);
      assertEquals(1, home.popup.mode);
      assertEquals("Stay", alert());

      open("media", "Media");
      // One link opens News in a fresh browser. The other closes the browser, which returns to the
      // home screen.
      follow("News in a fresh browser");
      page("News");
      open("media", "Media");
      follow("Close the browser");
      AppHarness.waitFor(() -> AppHarness.current() == MainCanvas.screens.getHome(), 15000);
   }

   @Test
   public void mediaActionsReachThePhoneAndTheServer() throws Exception
   {
      open("media", "Media");
      follow("View photo");
      AppHarness.waitFor(() -> AppHarness.current() instanceof ImageViewer && ((ImageViewer)AppHarness.current()).items.size() == 1, 10000);
      // The viewer holds one item named after the capture image set in setup.
      assertEquals("photo.png", ((ImageViewer)AppHarness.current()).fileName);

      open("media", "Media");
      follow("Get team contacts");
      // The first fetch writes two lines to the contacts file. The second fetch saves 0, so
      // contacts already on the phone are not added twice.
      assertTrue(alert().endsWith("2 new contacts saved to the phone."));
      page("Home");
      assertEquals(2, Files.readAllLines(new File(System.getProperty("pim.contacts")).toPath()).size());
      open("media", "Media");
      follow("Get team contacts");
      assertTrue(alert().endsWith("0 new contacts saved to the phone."));
      page("Home");

      open("media", "Media");
      follow("Send my contacts");
      assertTrue(texts(page("Upload")).contains("Eli Novak +15550201"));

      open("media", "Media");
      follow("Take a photo");
      long size = new File("stubs/server/data/img/photo.png").length();
      // The upload page reports the exact byte count of the capture image file.
      AppHarness.waitFor(() -> texts(page("Upload")).contains("Received " + size + " bytes of image/png."), 10000);

      BrowserPage media = open("media", "Media");
      follow("Send MMS");
      assertEquals("Message sent.", alert());
      // The outbox line is the number, a tab, then the message text with the page URL.
      assertEquals("+15550101\tMedia " + url("media"), Files.readAllLines(outbox.toPath()).get(0));
      // sendMMS with no parameters reports that no phone number was given.
      media.controller.processUrlLines(media, null, "sendMMS", true);
      assertEquals("No phone number.", alert());

      follow("Say something");
      Display d = Display.getDisplay(MORANGE.instance);
      AppHarness.waitFor(() -> d.getCurrent() instanceof TextBox, 15000);
      TextBox box = (TextBox)d.getCurrent();
      assertEquals("Hi", box.getString());
      box.setString("Hello there");
      // The box opens holding "Hi". MIDP's Displayable has no public getter for its commands or
      // listener, so reflection finds the OK command and calls the listener as a press would.
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      Method l = Displayable.class.getDeclaredMethod("getCommandListener");
      l.setAccessible(true);
      for (Object c : (Vector<?>)m.invoke(box))
         if (((Command)c).getCommandType() == Command.OK)
            ((CommandListener)l.invoke(box)).commandAction((Command)c, box);
      assertTrue(texts(page("You said")).startsWith("Hello there\n"));
   }
}
