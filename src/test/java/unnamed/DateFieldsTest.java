/*
 * Tests the date and time fields of the form page opened through SmileysTest.open. It reads what
 * each TextValueItem shows from its private valueText field. pick selects a field, presses FIRE
 * and waits for the picker's lcdui Form to become current. One test picks 10:30, confirms, posts
 * the form and checks the saved page. The other checks that Cancel keeps the value, and that a new
 * date plus a new minute combine with the old hour.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** A page's date/time field shows its value, FIRE opens the picker, the picked value is shown and sent. */
public class DateFieldsTest
{
   static Display d;

   @BeforeClass
   public static void start() throws Exception
   {
      AppHarness.start("alice");
      d = Display.getDisplay(MORANGE.instance);
   }

   /**
    * Returns the first form item with the name, cast to TextValueItem, or null when no item has
    * it.
    */
   static TextValueItem field(BrowserPage p, String name)
   {
      for (int i = 0; i < p.items.size(); i++)
         if (name.equals(((FormItem) p.items.elementAt(i)).getName()))
            return (TextValueItem) p.items.elementAt(i);
      return null;
   }

   static String shown(TextValueItem t) throws Exception
   {
      java.lang.reflect.Field f = TextValueItem.class.getDeclaredField("valueText");
      f.setAccessible(true);
      return (String) f.get(t);
   }

   /**
    * The item must be on the page; indexOf gives -1 otherwise.
    */
   static Form pick(BrowserPage p, TextValueItem t) throws Exception
   {
      p.setSelectedIndex(p.items.indexOf(t));
      AppHarness.press(Canvas.FIRE);
      AppHarness.waitFor(() -> d.getCurrent() instanceof Form, 15000);
      return (Form) d.getCurrent();
   }

   @Test
   public void firePicksATimeThatIsShownAndSent() throws Exception
   {
      BrowserPage p = SmileysTest.open("form", "Form");
      TextValueItem wake = field(p, "wake");
      // 25200000 ms is seven hours after the epoch, shown in the device's time zone. Building the
      // expected text with TimeFormat keeps the check independent of the zone.
      assertEquals(TimeFormat.format(25200000L, true), shown(wake));
      Form f = pick(p, wake);
      assertEquals("Alarm", f.getTitle());
      // Two items, the hour and minute choices, mean a time-only picker. Index 10 and index 30
      // select 10 and 30.
      assertEquals(2, f.size());
      ((ChoiceGroup) f.get(0)).setSelectedIndex(10, true);
      ((ChoiceGroup) f.get(1)).setSelectedIndex(30, true);
      AppHarness.command("OK");
      AppHarness.waitFor(() -> "10:30".equals(shown(wake)), 15000);
      // Activates every item whose target is "POST", sending the form.
      for (int i = 0; i < p.items.size(); i++)
         if ("POST".equals(((FormItem) p.items.elementAt(i)).target))
            ((FormItem) p.items.elementAt(i)).activate();
      AppHarness.waitFor(() -> "Saved".equals(((BrowserPage) AppHarness.current()).title), 10000);
      assertEquals("10:30", shown(field((BrowserPage) AppHarness.current(), "wake")));
   }

   @Test
   public void dateAndTimeCombineAndCancelKeepsTheValue() throws Exception
   {
      BrowserPage p = SmileysTest.open("form", "Form");
      TextValueItem meeting = field(p, "meeting");
      String before = shown(meeting);
      pick(p, meeting);
      AppHarness.command("Cancel");
      // Cancel must restore the canvas with the same page on it.
      AppHarness.waitFor(() -> AppHarness.current() == p && d.getCurrent() == MainCanvas.screens, 15000);
      assertEquals(before, shown(meeting));
      Form f = pick(p, meeting);
      // Three items: the date field, then hour and minute.
      assertEquals(3, f.size());
      Calendar c = Calendar.getInstance();
      c.setTime(new Date(Long.parseLong(meeting.getValueString())));
      // Keeps the current time of day and sets the date to 2 January 2030; months count from 0.
      c.set(2030, 0, 2);
      ((DateField) f.get(0)).setDate(c.getTime());
      ((ChoiceGroup) f.get(2)).setSelectedIndex(5, true);
      AppHarness.command("OK");
      // The expected value is the new date, the old hour and minute 5, since the picker was seeded
      // from the field's value.
      c.set(Calendar.MINUTE, 5);
      AppHarness.waitFor(() -> TimeFormat.formatFull(c.getTime().getTime(), true, true).equals(shown(meeting)), 15000);
      // The stored value is compared to the millisecond, not just as formatted text.
      assertEquals(c.getTime().getTime(), Long.parseLong(meeting.getValueString()));
   }
}
