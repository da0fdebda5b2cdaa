/*
 * Manages chat rooms: it turns "mochatroom:" links into joined rooms or peer-list views, keeps the
 * joined rooms in a shared vector, and exchanges room protocol messages over the main connection.
 * Entering a room sends opcode 9 with the room as context. A successful reply makes processMessage
 * send opcodes 11 and 47, whose replies fill the peer list and update the room view. Pushed text,
 * style, join and leave messages find their room by id in the vector. Rooms whose chat handle is
 * null are skipped by those handlers.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRoomManager extends ItemListScreen implements ChatCallback, PacketProcessor {
    /**
     * Singleton set by init and cleared by shutdown.
     */
    public static ChatRoomManager instance;
    /**
     * Joined rooms as RequestInfo entries, guarded by synchronizing on the vector itself in
     * findRoom, showRoom and leaveRoom.
     */
    private Vector rooms;

    /**
     * Registers this object as the packet processor for the room protocol and as the "mochatroom"
     * link handler, so each construction adds another registration; init only constructs when no
     * instance exists.
     */
    public ChatRoomManager() {
        this.rooms = new Vector();

        MORANGE.instance.connection.receiver.registerProcessor(ChatRoomMessage.protocolId, this);
        ItemListScreen.registerHandler("mochatroom", this);
    }

    /**
     * Unregisters the current instance and drops it; init or getInstance builds a new one.
     */
    public static void shutdown() {
        // Must run before instance is nulled, because instance is the object being unregistered
        // under the same keys the constructor used.
        MORANGE.instance.connection.receiver.unregisterProcessor(ChatRoomMessage.protocolId, instance);
        ItemListScreen.unregisterHandler("mochatroom", instance);
        instance = null;
    }

    /**
     * Not synchronized itself; getInstance is synchronized and calls it.
     */
    public static void init() {
        if (instance != null) {
            return;
        }

        instance = new ChatRoomManager();
    }

    public static synchronized ChatRoomManager getInstance() {
        if (instance == null) {
            init();
        }

        return instance;
    }

    /**
     * Opcode 1 with no params, key or context, so no reply can be tied to a room.
     */
    public final void announceOnline() {
        sendRequest((byte) 1, null, null, 0, null);
    }

    /**
     * Returns false only when the link lacks the "mochatroom:" prefix or has nothing after it; any
     * other command returns true, even when it is unknown or too short to act on. Example:
     * "mochatroom:EnterRoom?x" gives command "EnterRoom?x", length 11 > 10, so a RequestInfo is
     * built from "x" and shown.
     */
    public final boolean handleUrl(String url) {
        if (!StringUtil.startsWith(url, "mochatroom:")) {
            return false;
        }

        String command = url.substring("mochatroom:".length());

        if (StringUtil.isEmpty(command)) {
            return false;
        }

        if (StringUtil.startsWith(command, "EnterRoom")) {
            // Needs at least one character after the ten-character "EnterRoom?"; the character
            // after "EnterRoom" is skipped without checking that it is '?'.
            if (command.length() > "EnterRoom?".length()) {
                RequestInfo request = new RequestInfo(command.substring("EnterRoom?".length()));
                showRoom(request, true);
            }
        } else if (StringUtil.startsWith(command, "ShowPeerList")&& command.length() > "ShowPeerList?".length()) {
            Hashtable fields = new Hashtable();
            // Fields are separated by tabs; roomId is parsed base 10 with -1 passed as the
            // default.
            StringUtil.parseParams(command.substring("ShowPeerList?".length()), fields, "\t");
            RequestInfo request = findRoom(StringUtil.parseInt((String) fields.get("roomId"), 10, -1));

            if (request != null) {
                showPeerList(request);
            }
        }

        return true;
    }

    /**
     * Opcodes 9, 11 and 47 pass a fresh id as key and the room as context. processMessage looks the
     * context up by the reply's key to tie the reply to its room.
     */
    public static void sendRequest(byte opcode, Vector params, String key, int count, Object context) {
        // A null key sends without tying any reply to a context.
        Message message = new ChatRoomMessage().create(opcode, params);

        MORANGE.instance.connection.send(key, ChatRoomMessage.protocolId, count, message, context);
    }

    /**
     * Linear search under the vector lock; returns the first room with that id, or null.
     */
    private RequestInfo findRoom(int roomId) {
        synchronized (this.rooms) {
            for (int i = 0; i < this.rooms.size(); i++) {
                RequestInfo request = (RequestInfo) this.rooms.elementAt(i);

                if (request.id == roomId) {
                    return request;
                }
            }

            return null;
        }
    }

    /**
     * Chat interface callback. Anything other than a room context is dropped. The data goes out as
     * an opcode 12 request with fields in order: room id, empty string, zero byte, the given
     * opcode, the data. There is no key, so no reply is matched.
     */
    public final void onData(Object context, byte opcode, byte[] data) {
        if (!(context instanceof RequestInfo)) {
            return;
        }

        RequestInfo request = (RequestInfo) context;
        Vector params = new Vector();
        params.addElement(new Integer(request.id));
        params.addElement("");
        params.addElement(new Byte((byte) 0));
        params.addElement(new Byte(opcode));
        params.addElement(data);

        sendRequest((byte) 12, params, null, 0, null);
    }

    /**
     * Only the first call for a room joins it. Later calls reuse the stored entry, and switchTo
     * decides whether its chat is brought to front.
     */
    private void showRoom(RequestInfo request, boolean switchTo) {
        if (request == null) {
            return;
        }

        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

        if (chatInterface == null) {
            return;
        }

        synchronized (this.rooms) {
            int index = this.rooms.indexOf(request);

            if (index < 0) {
                this.rooms.addElement(request);
            } else {
                // The link builds a new RequestInfo, but the handle and peers live on the stored
                // one, so the stored one is used instead.
                request = (RequestInfo) this.rooms.elementAt(index);
            }
        }

        Object chatHandle = request.chatHandle;

        if (chatHandle == null) {
            Vector params = new Vector();
            params.addElement(new Integer(request.id));
            params.addElement(StringUtil.normalize(request.joinKey));
            // The join request carries a fresh id as key and the room as context; case 9 of
            // processMessage uses them to reach this room.
            sendRequest((byte) 9, params, StreamUtil.nextId(), 0, request);

            chatHandle = chatInterface.openChat(request.title, request);
            // Storing the handle makes later showRoom calls skip the join and lets the message
            // handlers accept this room.
            request.chatHandle = chatHandle;
            chatInterface.addText(chatHandle, new StringBuffer().append(Strings.get("Entered at")).append(": ").append(TimeFormat.formatTime(System.currentTimeMillis())).toString(), 8224125);
        }

        if (switchTo) {
            chatInterface.show(chatHandle);
        }
    }

    /**
     * Drops the room's icon and image resources, removes it from the vector and sends opcode 10
     * with its id. Clearing chatHandle means a later showRoom with this object joins again.
     */
    public final void leaveRoom(RequestInfo request) {
        WebInterface linkInterface = (WebInterface) Services.get("WebInterface");

        if (linkInterface != null) {
            linkInterface.removeResource(request.iconUrl);
            linkInterface.removeResource(request.imageUrl);
        }

        synchronized (this.rooms) {
            this.rooms.removeElement(request);
        }

        Vector params = new Vector();
        params.addElement(new Integer(request.id));
        sendRequest((byte) 10, params, null, 0, null);

        request.chatHandle = null;
    }

    public static void showPeerList(RequestInfo request) {
        RefreshScreen.getInstance().show(request);
        RefreshScreen.getInstance().onShow();
    }

    /**
     * packetType is ignored; every packet is parsed as a room message.
     */
    public final Message parsePacket(int packetType, InputStream in) throws IOException {
        return new ChatRoomMessage().readFrom(in);
    }

    /**
     * Reads field 0 as room id, 1 as sender name, 4 as content type and 5 as data; fields 2 and 3
     * are unused here. Senders not in the room's peers are dropped. Type 0 is text, type 2 an
     * image; other types are ignored.
     */
    private void handleMessageText(Vector fields) {
        if (fields.isEmpty()) {
            return;
        }

        RequestInfo request = findRoom((Integer) fields.elementAt(0));

        if ((request == null) || (request.chatHandle == null)) {
            return;
        }

        // A probe holding only the sender name, used to find the full peer entry.
        ActionList dummy = new ActionList((String) fields.elementAt(1), "");
        ActionList user = (ActionList) ListScreen.find(request.peers, dummy);

        // messages sent by this user are not shown again
        if ((user == null) || StringUtil.equalsText(MORANGE.instance.userId, user.getValue((byte) 0), true)) {
            return;
        }

        byte type = ((Byte) fields.elementAt(4)).byteValue();
        byte[] data = (byte[]) fields.elementAt(5);

        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

        if (chatInterface == null) {
            return;
        }

        if (type == 0) {
            String text = StringUtil.fromBytes(data);
            chatInterface.addMessage(request.chatHandle, user.getName(), text);
        } else if (type == 2) {
            // A blank message line carries the sender's name before the image is appended under
            // it.
            chatInterface.addMessage(request.chatHandle, user.getName(), " ");

            Image image = ImageUtil.createImage(data, 0, data.length);
            chatInterface.addImage(request.chatHandle, image, data, false);
        }
    }

    /**
     * Reads field 0 as room id, 1 as style, 2 as content type and 3 as data. Text is added as
     * styled text rather than as a user message, and there is no sender check.
     */
    private void handleMessageStyle(Vector fields) {
        if (fields.isEmpty()) {
            return;
        }

        RequestInfo request = findRoom((Integer) fields.elementAt(0));

        if ((request == null) || (request.chatHandle == null)) {
            return;
        }

        int style = ((Integer) fields.elementAt(1)).intValue();
        byte type = ((Byte) fields.elementAt(2)).byteValue();
        byte[] data = (byte[]) fields.elementAt(3);

        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

        if (chatInterface == null) {
            return;
        }

        if (type == 0) {
            String text = StringUtil.fromBytes(data);
            chatInterface.addText(request.chatHandle, text, style);
        } else if (type == 2) {
            chatInterface.addText(request.chatHandle, " ", style);

            Image image = ImageUtil.createImage(data, 0, data.length);
            chatInterface.addImage(request.chatHandle, image, data, false);
        }
    }

    /**
     * Field 0 is the room id and field 1 the joining user. An empty vector throws here, and
     * processMessage catches and logs it.
     */
    private void handleUserJoined(Vector fields) {
        RequestInfo request = findRoom((Integer) fields.elementAt(0));

        if ((request == null) || (request.chatHandle == null)) {
            return;
        }

        ActionList user = (ActionList) fields.elementAt(1);

        // Adds the user only if not already found, so a repeated join does not duplicate the peer.
        if (ListScreen.find(request.peers, user) == null) {
            request.peers.addElement(user);
        }

        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

        if (chatInterface != null) {
            chatInterface.addText(request.chatHandle, StringUtil.replace(Strings.get("%NAME% has entered."), "%NAME%", user.getName()), 8224125);
        }

        if (RefreshScreen.getInstance().request == request) {
            RefreshScreen.getInstance().addPeer(user);
        }
    }

    private void handleUserLeft(Vector fields) {
        RequestInfo request = findRoom((Integer) fields.elementAt(0));

        if ((request == null) || (request.chatHandle == null)) {
            return;
        }

        // The notice below uses this entry's name, so it still shows when the peer was not in the
        // list.
        ActionList dummy = (ActionList) fields.elementAt(1);
        ActionList user = (ActionList) ListScreen.find(request.peers, dummy);

        if (user != null) {
            request.peers.removeElement(user);
        }

        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

        if (chatInterface != null) {
            chatInterface.addText(request.chatHandle, StringUtil.replace(Strings.get("%NAME% has left."), "%NAME%", dummy.getName()), 8224125);
        }

        if (RefreshScreen.getInstance().request == request) {
            RefreshScreen.getInstance().removePeer(user);
        }
    }

    /**
     * The room comes from the reply context, not from an id lookup. The first field is removed
     * from the message's own vector before the rest goes to the chat interface.
     */
    private static void updateRoom(RequestInfo request, Vector fields) {
        if ((request == null) || (request.chatHandle == null)) {
            return;
        }

        fields.removeElementAt(0);

        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

        if (chatInterface != null) {
            chatInterface.updateRoom(request.chatHandle, fields);
        }
    }

    /**
     * Opcodes 9, 11 and 47 are replies whose room comes from the context stored under the key.
     * Opcodes 17, 18, 19 and 44 carry a room id, and 45 carries a link. Unknown types are ignored.
     */
    public final void processMessage(String key, Message message) {
        if (!StreamUtil.isValid(message, MORANGE.instance.connection)) {
            return;
        }

        try {
            ChatRoomMessage roomMessage = (ChatRoomMessage) message;
            Object context = MORANGE.instance.connection.getContext(key);
            Vector fields = roomMessage.elements;

            switch (roomMessage.type) {
                case 9:
                    // Result 0 means the join succeeded: field 1 goes into an opcode 11 request,
                    // then opcode 47 is sent with the room id. Result 3 leaves the chat open. Any
                    // other result closes it.
                    byte resultCode = ((Byte) fields.elementAt(0)).byteValue();

                    if (resultCode == 0) {
                        if (context != null) {
                            Vector params = new Vector();
                            params.addElement(fields.elementAt(1));
                            sendRequest((byte) 11, params, StreamUtil.nextId(), 0, context);

                            params = new Vector();
                            params.addElement(new Integer(((RequestInfo) context).id));
                            sendRequest((byte) 47, params, StreamUtil.nextId(), 0, context);
                        }

                    } else if (resultCode != 3) {
                        ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

                        if (chatInterface != null) {
                            chatInterface.close(((RequestInfo) context).chatHandle, true);
                        }
                    }


                    break;

                case 11:
                    RequestInfo request = (RequestInfo) context;

                    if (request != null) {
                        // Copies every field of the reply into the room's peer list.
                        StreamUtil.copyRange(fields, 0, fields.size(), request.peers);

                        if (!request.peers.isEmpty()) {
                            ChatInterface chatInterface = (ChatInterface) Services.get("ChatInterface");

                            if (chatInterface != null) {
                                String nick = null;

                                // Finds this user's own entry by user id so the chat shows the
                                // nick the room assigned.
                                for (int i = 0; i < request.peers.size(); i++) {
                                    ActionList peer = (ActionList) request.peers.elementAt(i);

                                    if (StringUtil.equalsText(MORANGE.instance.userId, peer.getValue((byte) 0), true)) {
                                        nick = peer.getName();
                                        break;
                                    }
                                }

                                if (!StringUtil.isEmpty(nick)) {
                                    chatInterface.setNick(request.chatHandle, nick);
                                }

                                StringBuffer buffer = new StringBuffer();
                                buffer.append(Strings.get("Users in this chatroom")).append(": ");

                                // The list is non-empty here, so the loop always leaves a trailing
                                // ", " for the delete below; peers A and B give "A, B".
                                for (int i = 0; i < request.peers.size(); i++) {
                                    ActionList peer = (ActionList) request.peers.elementAt(i);
                                    buffer.append(peer.getName()).append(", ");
                                }

                                // drop the trailing ", "
                                buffer.delete(buffer.length() - 2, buffer.length());

                                chatInterface.addText(request.chatHandle, buffer.toString(), 8224125);
                            }
                        }

                        // Refreshes the peer screen only when it is showing this room.
                        if (RefreshScreen.getInstance().request == request) {
                            RefreshScreen.getInstance().show(request);
                        }
                    }

                    break;

                case 17:
                    handleMessageText(roomMessage.elements);
                    break;

                case 18:
                    handleUserJoined(roomMessage.elements);
                    break;

                case 19:
                    handleUserLeft(roomMessage.elements);
                    break;

                case 44:
                    handleMessageStyle(roomMessage.elements);
                    break;

                case 45:
                    // The first field is a link query whose "EnterRoom?" prefix length is cut off
                    // without checking it. The room is joined without switching to it.
                    RequestInfo invited = new RequestInfo(((String) fields.firstElement()).substring("EnterRoom?".length()));
                    showRoom(invited, false);
                    break;

                case 47:
                    updateRoom((RequestInfo) context, fields);
                    break;
            }
        } catch (Exception e) {
            // Any failed cast or missing field ends up here; the message is logged and dropped.
            MORANGE.instance.log.print(new StringBuffer().append("processChatRoom: ").append(e).toString());
        }
    }
}
