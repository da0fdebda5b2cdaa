package unnamed;

import Main.MORANGE;

import java.util.Vector;

/**
 * List screen of the user's email accounts, kept as a single shared instance.
 */
public final class EmailAccountsScreen extends ListScreen
{
    public static EmailAccountsScreen instance;

    private MORANGE app;
    
    private EmailAccountsScreen()
    {
        super(Strings.get("Email Accounts"),-1);
        instance = this;
        app = MORANGE.instance;
        banner = null;
    }
    
    /**
     * Lazy singleton. The constructor stores itself in instance.
     */
    public synchronized static EmailAccountsScreen getInstance()
    {
        if (instance == null)
         new EmailAccountsScreen();
        return instance;
    }

    public final boolean isFocusable() 
    {
        return false;
    }
    
    public final boolean hasItems() 
    {
        if(!(items.isEmpty())) return true;
        return false;
    }
    
    public final ScreenItem createItem(int kind) 
    {
        return new EmailAccount(kind);
    }
    
    /**
     * Items that are not accounts are ignored. An account is detached first, then removed from the
     * list.
     */
    public final void removeAccount(ScreenItem item, boolean refreshUi) 
    {
        if (item == null || !(item instanceof EmailAccount)) return;
        EmailAccount ea = (EmailAccount) item;
        detachItem(ea);
        removeItem(ea);
    }
    
    /**
     * With waiter given, waiter is the account a caller is waiting on. If busy, ea is removed and
     * the waiter is neither filled nor woken; else ea is copied into it and its waiters are woken,
     * and if flag 1 is then set, ea is removed instead of merged. Otherwise ea updates the
     * matching list item or is added.
     */
    private void processAccount(EmailAccount ea, Object waiter) 
    {
        if (waiter != null)
        {
            EmailAccount waitingAccount = (EmailAccount) waiter;
            if (busy)
            {
                removeAccount(ea, true); 
                return;
            }
            else if (waitingAccount == null) return;
            waitingAccount.copyFrom(ea);
             
            synchronized (waitingAccount) { waitingAccount.notifyAll(); } 
            if (ea.getFlag((byte) 1) != 0)
            {
                removeAccount(ea,true); 
                return;
            }
        }
        EmailAccount listed = (EmailAccount) findItem(ea);
        if (listed != null)
        {
            listed.copyFrom(ea);
            updateItem(listed, false);
        }
        else addAccount(ea); 
    }
    
    /**
     * Full sync. It first drops list entries that are absent from the response, then merges or
     * adds every returned account. It does nothing while busy.
     */
    private void processResponse(ServerResponse data) 
    {
        if (busy) { return; }
        beginLoad();
        try 
        {
            setRepaintEnabled(false);
            Vector accounts = data.accounts; 
            updateLock.lock(); 
            
            // Drop listed accounts that the response no longer contains
            for (int i = -1; ; ) 
            {
            	EmailAccount ea; int j;
                // removeAccount removes the element, so --i revisits the same index, which now holds
                // the next item. For example, after removing index 2 of 5, index 2 is checked
                // again.
                synchronized (items) 
                {
                    if (++i >= items.size()) break; 
                    ea = (EmailAccount) items.elementAt(i); j = 0;
                }
                
                boolean found = false;
                for (; j < accounts.size(); ++j)
                {
                    EmailAccount account = (EmailAccount) accounts.elementAt(j);
                    if (account.matches(ea)) { found = true; break; }
                }
                
                if (!found) 
                {
                    removeAccount(ea, false);
                    --i; 
                }
            }
            for (int i = 0; i < accounts.size(); ++i) 
            {
                EmailAccount ea = (EmailAccount)accounts.elementAt(i);
                processAccount(ea, null);
            }
        } 
        catch (Exception e) 
        {
            app.log.error("EmailAccounts.processResponse: " + e);
        }
        finally
        {
            updateLock.unlock(); setRepaintEnabled(true);
        }
    }
    
    public final void loadAccounts() 
    {
        setStatus(Strings.get("Loading email accounts"));
        MailController.getInstance().reload();
    }
    
    public final void reload() 
    {
        loadAccounts();
    }
    
    /**
     * Type 6 merges the accounts and wakes whoever waits on waiter. Type 8 runs a full sync. Other
     * types are ignored.
     */
    public final void processEmailAccount(ServerResponse data, Object waiter) 
    {
        try 
        {
            switch (data.type) 
            {
                case 6:
                    setRepaintEnabled(false); 
                    updateLock.lock(); 
                    try
                    {
                        Vector accounts = data.accounts; 
                        for (int i = 0; i < accounts.size(); ++i) 
                        {
                            EmailAccount ea = (EmailAccount) accounts.elementAt(i);
                            processAccount(ea, waiter);
                        }
                    }
                    finally
                    {
                        updateLock.unlock(); setRepaintEnabled(true);
                    }
                return;
                
                case 8:
                    processResponse(data);
                return;
            }
        } catch (Exception e) 
        {
            MORANGE.instance.log.error("processEmailAccount: " + e);
        }
    }
}
