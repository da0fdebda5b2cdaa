/*
 * Shows one contact as a list of action items: one per non-empty email, mobile, office and home
 * field, an SMS item under the mobile number when the device supports it, and an edit item that is
 * always last. A single static instance is reused: show creates it if needed and calls populate,
 * which clears the list and rebuilds it from the contact. refreshIfContact rebuilds only when
 * passed the very contact now shown. Item actions open tel:/sms: URLs through platformRequest,
 * send email or open the editor. onExit clears both the contact and the instance, so the next show
 * builds a new screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactScreen extends ItemListScreen 
{
    /**
     * Set by the constructor and cleared in onExit; show and refreshIfContact read it to reach the
     * live screen.
     */
    public static ContactScreen instance;
    public ContactRecord contact;
    public ActionItem emailItem;
    public ActionItem mobileItem, smsItem;
    public ActionItem officeItem, homeItem;
    public ActionItem editItem;

    public Command deleteCommand;
    public Command editCommand;
    

    public ContactScreen() 
    {
        super(Strings.get("Contact"), null, false);
        instance = this;
        
        editCommand = new Command(Strings.get("Edit"), Command.SCREEN, 1);
        deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 2);
        // Built once here, then added again by every populate after reset clears the list.
        editItem = new ActionItem(this, Strings.get("Edit"), "", "", 1, Icons.get(Icons.EDIT), null);
    }
    
    /**
     * Class-level synchronization keeps two threads from each seeing a null instance and building
     * two screens.
     */
    public synchronized static void show(ContactRecord c) 
    {
        ContactScreen inst = instance;
        if (inst == null) inst = new ContactScreen();
        inst.populate(c);
        inst.show();
    }
    
    public static void refreshIfContact(Object contact) 
    {
        ContactScreen inst = instance;
        if (inst!= null) 
        {
            // Compares identity, so an equal but different record object triggers no rebuild.
            if (inst.contact == contact) { inst.repopulate(); }
        }
    }
    
    private void repopulate() 
    {
        populate(contact);
    }
    
    public final boolean isPagingMode() { return true; }
    
    private void populate(ContactRecord c) 
    {
        // A null contact leaves the current items and contact unchanged.
        if (c == null) {return;}
        super.reset();
        // Cleared so that handleItemAction cannot match an item left over from the previous
        // contact when the new one lacks that field.
        smsItem = mobileItem = emailItem = null;
        officeItem = homeItem = null;
        this.contact = c;
        setTitleIcon(c.getIcon());
        super.setSubtitle(c.getText(0));
        String email = c.getField((byte) 1);
        if (!StringUtil.isEmpty(email)) 
        {
            ResultListener mail = (ResultListener)Services.get("EmailInterface");
            // Only the label depends on the email service reporting busy; either way the item is
            // stored in emailItem and handled the same.
            if (mail != null && mail.isBusy()) emailItem = new ActionItem(this, Strings.get("Write email"), email, "", 2, Icons.get(Icons.EMAIL), null);
            else emailItem = new ActionItem(this, Strings.get("Email"), email, "", 2, Icons.get(Icons.EMAIL), null);

            addItem(emailItem);
        }
        String mobile = c.getField((byte) 3);
        if (!StringUtil.isEmpty(mobile)) 
        {
            mobileItem = new ActionItem(this, Strings.get("Call mobile"), mobile, "", 2, Icons.get(Icons.PHONE), null);
            mobileItem.setUrl("tel:" + mobile);
            addItem(mobileItem);
            // The SMS item reuses the mobile number and exists only when a mobile number does.
            if (DeviceFeatures.supportsSms()) 
            {
                smsItem = new ActionItem(this, Strings.get("Send SMS"), mobile, "", 2, Icons.get(Icons.PHONE), Icons.get(Icons.SMS));
                smsItem.setUrl("sms:" + mobile);
                addItem(smsItem);
            }
        }
        String office = c.getField((byte) 5);
        if (!StringUtil.isEmpty(office)) {
            officeItem = new ActionItem(this, Strings.get("Call office"), office, "", 2, Icons.get(Icons.OFFICE), null);
            officeItem.setUrl("tel:" + office);
            addItem(officeItem);
        }
        String home = c.getField((byte) 4);
        if (!StringUtil.isEmpty(home)) 
        {
            homeItem = new ActionItem(this, Strings.get("Call home"), home, "", 2, Icons.get(Icons.HOME), null);
            homeItem.setUrl("tel:" + home);
            addItem(homeItem);
        }

        addItem(editItem);
    }
    
    public final void onExit() 
    {
        contact = null;
        super.onExit();
        instance = null;
    }
    
    public final void onCommandsBuilt(Vector commands) 
    {
        addCommand(commands, deleteCommand); 
    	addCommand(commands, editCommand);
    }
    
    private void openEditor() 
    {
        new ContactEditor().edit(contact);
    }
    
    public final boolean handleCommand(Command command) 
    {
        boolean consumed = false;
        if (command == editCommand) 
        {
            openEditor();
            consumed = true;
        } 
        else if (command == deleteCommand) 
        { 
        	// Only asks for confirmation; the contact is deleted only in the ActionCommand branch
        	// below, when action 2 arrives.
        	showPrompt(Strings.get("Confirm to delete?"), 12);
            consumed = true;
        } 
        else if (command instanceof ActionCommand) 
        {
            ActionCommand action = (ActionCommand)command;
            switch (action.action)
            {
                case 2:
                    // Returns true at once, after onExit has already cleared contact and instance.
                    EmailController.getInstance().deleteItem(contact, true);
                    onExit();
                return true;
            }
        }
        // False for any other command, so the caller may handle it.
        return consumed;
    }
    
    public final boolean handleItemAction(FormItem item) 
    {
        if (item == emailItem) 
        {
            // Reads field 1 again, so nothing is sent if the contact's address has since become
            // empty.
            if (!StringUtil.isEmpty(contact.getField((byte) 1))) 
            {
                EmailController.getInstance();
                EmailController.sendEmail(contact);
            }
            return true;
        } 
        else if (item == mobileItem || item == officeItem || item == homeItem) 
        {
            // The url was built in populate as "tel:" plus the number.
            platformRequest(item.url);
            return true;
        }
        else if (item == smsItem) 
        {
            platformRequest(item.url);
            return true;
        } 
        else if (item == editItem) 
        {
            openEditor();
            return true;
        }
        else { return super.handleItemAction(item); }
    }
}
