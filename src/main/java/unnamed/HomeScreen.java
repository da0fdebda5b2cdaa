/*
 * Builds the program's top menu from seven action items and routes each pick, by item identity, to
 * the matching screen or to the settings list. Exit disconnects the connection and ends the
 * MIDlet. The nested Contacts list fills itself on a worker thread from the contact service.
 * Friends rebuilds from Navigator's roster on every show and maps a picked row back to its Contact
 * by position.
 */
package unnamed;

import Main.MORANGE;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The home screen: one entry for each screen of the program. Its back key is Exit.
 */
final class HomeScreen extends ItemListScreen
{
   /**
    * With priority 1000, Exit sorts after commands with lower priority values in addCommand's
    * ordered lists.
    */
   private final Command exitCommand = new Command(Strings.get("Exit"), Command.EXIT, 1000);
   private final FormItem browser, records, email, contacts, friends, settings, reset;
   private FormItem[] settingItems;

   HomeScreen()
   {
      super(Strings.get("Home"), ImageCache.defaultIcon, false);
      defaultCommand = exitCommand;
      browser = add("Browser");
      records = add("Chat Records");
      email = add("Email Accounts");
      contacts = add("Contacts");
      friends = add("Friends");
      settings = add("Settings");
      reset = add("Reset Password");
   }

   private FormItem add(String label)
   {
      // Each entry is an ActionItem labelled with the translated text. The item is returned and
      // kept so handleItemAction can compare by reference.
      return addItem(new ActionItem(this, Strings.get(label), null, null, 1, null, null));
   }

   public final boolean handleItemAction(FormItem item)
   {
      if (item == browser)
         BrowserScreen.getInstance().openUrl(MORANGE.instance.getProperty("HOME", ""), true);
      else if (item == records)
         ChatRecordList.getInstance().show();
      else if (item == email)
      {
         // The accounts screen is shown before reload is called on its instance.
         EmailAccountsScreen.getInstance().show();
         EmailAccountsScreen.instance.reload();
      }
      else if (item == contacts)
         new Contacts().show();
      else if (item == friends)
         new Friends().show();
      else if (item == settings)
         showSettings();
      else if (item == reset)
         ResetPasswordScreen.getInstance().show();
      else
         return super.handleItemAction(item);
      return true;
   }

   /** The settings list; its items keep their values between visits and report to SettingsChangeHandler. */
   private void showSettings()
   {
      // The items are built once and reused, so a value chosen on one visit is still selected on
      // the next. The defaults are Clock Off, Volume 100%, Medium font, and the image quality
      // BrowserScreen had at the first visit.
      if (settingItems == null)
      {
         ItemListScreen h = SettingsChangeHandler.instance;
         settingItems = new FormItem[] {
            new SettingItem(h, "$:CLOCK", Strings.get("Clock"), new String[] { Strings.get("Off"), Strings.get("On") }, 0),
            new SettingItem(h, "$:VOLUME", Strings.get("Volume"), new String[] { "0%", "25%", "50%", "75%", "100%" }, 4),
            new SettingItem(h, "$:FONT_SIZE", Strings.get("Font size"),
               new String[] { Strings.get("Small"), Strings.get("Medium"), Strings.get("Large") }, 1),
            new SettingItem(h, "$:IMAGE_QUALITY", Strings.get("Image quality"),
               new String[] { Strings.get("Low"), Strings.get("Medium"), Strings.get("High"), Strings.get("Best") }, BrowserScreen.imageQuality) };
      }
      // A new list screen is made on each visit, and the same items are added to it.
      ItemListScreen s = new ItemListScreen(Strings.get("Settings"), null, false);
      for (int i = 0; i < settingItems.length; i++)
         s.addItem(settingItems[i]);
      s.show();
   }

   public final boolean handleCommand(Command c)
   {
      // Other commands return false and are left unhandled here.
      if (c != exitCommand)
         return false;
      // The connection is closed before notifyDestroyed tells the platform the MIDlet has ended.
      MORANGE.instance.connection.disconnect();
      MORANGE.instance.notifyDestroyed();
      return true;
   }

   /** The home screen stays; Exit ends the program. */
   public final void onExit()
   {
   }

   /** The phone's contacts, read through the ContactInterface each time the list shows; picking one opens its screen. */
   static final class Contacts extends ListScreen implements Runnable
   {
      Contacts()
      {
         super(Strings.get("Contacts"), -1);
      }

      public final void onShown()
      {
         // reset clears the old rows first, so each showing starts empty before the thread refills
         // the list.
         reset();
         super.onShown();
         setStatus(Strings.get("Loading") + "...");
         new Thread(this).start();
      }

      public final void run()
      {
         ContactRequest r = new ContactRequest();
         // Holding r's monitor across readContacts and wait means a notify on r from another
         // thread can only arrive once this thread is waiting and has released the monitor.
         synchronized (r)
         {
            ((ContactInterface)Services.get("ContactInterface")).readContacts(r);
            try
            {
               r.wait();
            }
            catch (InterruptedException e)
            {
            }
         }
         // A null contacts vector adds nothing, and the status line is still cleared afterwards.
         for (int i = 0; r.contacts != null && i < r.contacts.size(); i++)
         {
            ContactRecord c = (ContactRecord)r.contacts.elementAt(i);
            c.owner = this;
            addItem(c);
         }
         setStatus(null);
      }

      public final void handleItemSelected(ScreenItem item)
      {
         ContactScreen.show((ContactRecord)item);
      }
   }

   /** The friends of Navigator's roster, rebuilt each time the list shows; picking one opens and shows the friend's chat window. */
   static final class Friends extends ListScreen
   {
      private final Vector friends = new Vector();

      Friends()
      {
         super(Strings.get("Friends"), -1);
      }

      public final void onShown()
      {
         reset();
         friends.removeAllElements();
         for (Enumeration e = Navigator.getInstance().contacts(); e.hasMoreElements(); )
         {
            Contact c = (Contact)e.nextElement();
            friends.addElement(c);
            addItem(new ActionItem(this, c.displayName(), null, null, 1, null, null));
         }
         super.onShown();
      }

      public final boolean handleItemAction(FormItem item)
      {
         // onShown fills friends and the list's items in the same order, so an item's index is
         // also its Contact's index.
         Navigator.getInstance().openChat((Contact)friends.elementAt(items.indexOf(item)), true);
         return true;
      }
   }
}
