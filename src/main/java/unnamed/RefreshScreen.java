/*
 * Lists the peers of a RequestInfo on one shared screen instance, with a refresh command.
 * Refreshing sets a loading header and sends a type 11 ChatRoomManager request carrying the
 * request's id. show(RequestInfo) sets the header and status, and show() refreshes when the list
 * is empty. Choosing an item that has actions opens its action menu; otherwise a peer-details URL
 * built from the item's label is stored in request.url. onExit clears request.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class RefreshScreen extends ListScreen
{
    public static RefreshScreen instance;
    private Command refreshCommand;
    public RequestInfo request;

    private RefreshScreen() 
    {
        super("", -1);
        instance = this;
        header = footer = null;
        // Priority is four below priorityBase's priority.
        refreshCommand = new Command(Strings.get("Refresh list"), Command.SCREEN, priorityBase.getPriority() - 4);
    }
    
    public synchronized static RefreshScreen getInstance() 
    {
        if (instance == null) new RefreshScreen(); 
        return instance;
    }
    
    public final void onCommandsBuilt(Vector sink) 
    {
        addCommand(sink, refreshCommand);
    }
    
    /**
     * setRepaintEnabled(false) and setRepaintEnabled(true) bracket the update of header and status.
     */
    public final void show(RequestInfo request) 
    {
        beginLoad();
        // Peers are copied only when this same request object is already shown; for a new request
        // the condition fails at once.
        for (int i = 0; this.request == request && i < request.peers.size(); i++) addPeer((ActionList) request.peers.elementAt(i));
        this.request = request;
        setRepaintEnabled(false);
        setHeader(request.title, request.getIcon());
        setStatus(request.statusText);
        setRepaintEnabled(true);
    }
    
    public final void show() 
    {
        super.show();
        // refreshList reads request.id, so a request must be set before show() runs on an empty
        // list.
        if (items.isEmpty()) refreshList();
    }
    
    public final void onExit() 
    {
        super.onExit(); request = null;
    }
    
    private void refreshList() 
    {
        setHeader(Strings.get("Loading"), MORANGE.instance.loadingIcon);
        Vector params = new Vector(); params.addElement(new Integer(request.id));
        ChatRoomManager.getInstance();
        ChatRoomManager.sendRequest((byte) 11, params, StreamUtil.nextId(), 0, request);
    }
    
    public final boolean handleCommand(Command command) 
    {
        if (command == refreshCommand) 
        {
            // Refreshes only when canRefresh allows, but the command is consumed either way.
            if (canRefresh()) refreshList(); return true;
        }
        if (command instanceof ActionCommand) 
        {
            ActionCommand action = (ActionCommand) command;
            if (action.data instanceof String) 
            {
                // Handed to Navigator, yet the method still returns false.
                Navigator.getInstance().handleRequest(request, (String) action.data);
            }
        }
        return false;
    }
    
    public final void handleItemSelected(ScreenItem item) 
    {
        if (item == null || !(item instanceof ActionList)) return;
        ActionList actionList = (ActionList)item;
        if (!actionList.actions.isEmpty()) 
        {
            super.showMenu(Strings.get("Select an action"), this, actionList.actions, 0); 
            return; 
        }
        
        WebInterface web = (WebInterface)Services.get("WebInterface");
        // Label 0 is URL-encoded as the username; the result only replaces request.url.
        if (web != null) 
            request.url = web.resolve(request.url, "mochatroom:ViewPeerDetails?username=" + StringUtil.urlEncode(actionList.getLabel((byte) 0)));
    }
}
