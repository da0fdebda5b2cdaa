/*
 * Runs a receiver thread that reads packets from its Connection, resets the connection on a fixed
 * interval, and routes each packet. Request packets go to dispatchByType, where kind 5 starts kick
 * handling. Other packets carry a type and a session context: type 18 goes to system-info action
 * handlers, types 16 and 17 are unwrapped to an inner type, and the rest go to the PacketProcessor
 * registered for their type, which parses and then processes. An IOException from reading or
 * dispatch disconnects and ends the thread.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PacketReceiver
   implements Runnable
{
   private Connection connection;
   private Hashtable processors;
   /**
    * Looked up first by session context, where a hit is removed, then by the action code as a
    * Byte.
    */
   private Hashtable actionHandlers;

   /**
    * volatile so a stop() from another thread is seen at the loop's next check.
    */
   public volatile boolean running;

   public PacketReceiver(Connection con)
   {
      connection = con;
      processors = new Hashtable();
      actionHandlers = new Hashtable();
      running = false;
   }

   public final void registerAction(String lockKey, ActionHandler handler)
      { actionHandlers.put(lockKey, handler); }

   public final void registerProcessor(int type, PacketProcessor processor)
      { processors.put(new Integer(type), processor); }

   public final void unregisterProcessor(int type, PacketProcessor processor)
   {
      Integer typeObj = new Integer(type);
      // Removes the mapping only if it still points at this processor, so a processor that
      // replaced it stays registered.
      if (processors.get(typeObj) == processor)
         processors.remove(typeObj);
   }

   public final void stop()
      { running = false; }
   
   public final void start()
   {
      // running becomes true only once run starts on the new thread; start returns without waiting
      // for that.
      running = false;
      new Thread(this).start();
   }

   public final void run()
   {
      running = true;
      
      long lastReset = System.currentTimeMillis();

      int resetCount = 0;

      while (running)
      {
         try
         {
            // lastReset changes only here, so the connection is reset every MORANGE.instance.timeout ms
            // whatever traffic arrives. The P and Q lines share a counter and bracket the reset in
            // the log.
            if (System.currentTimeMillis()-lastReset > MORANGE.instance.timeout)
            {
               resetCount++;

               // log
               MORANGE.instance.log.print("P" + resetCount);

                // reset connection
                connection.resetConnection();

                // log
                MORANGE.instance.log.print("Q" + resetCount);

               // restart the timer
               lastReset = System.currentTimeMillis();
            }

            // read packet
            this.onPacket( connection.readPacket() );
         }
         catch (IOException e)
         {
            MORANGE.instance.log.print("RCV: " + e);
            // Any IOException from reading, dispatching or acknowledging disconnects and ends the
            // loop without retrying.
            connection.disconnect();
            break;
         }
         try
         {
            // Each pass pauses 400 ms, also when readPacket returned null.
            Thread.sleep(400);
         }
         catch (Exception e)
         {
         }
      }
   }

   private void dispatchByType(Packet packet)
      throws IOException
   {
      // Only kind 5 is handled; other request kinds are just acknowledged by onPacket.
      switch (packet.getKind())
      {
      case 5:
         handleKick(packet);
         break;
      }
   }

   public final void onPacket(Packet packet)
      throws IOException
   {
      if (packet == null)
         return;

      // Example: a value of 18 is logged as T=12, since it is printed in hex.
      if (packet.getKind() != 1)
         MORANGE.instance.log.print("T=" + Integer.toString(packet.readInt((byte)0), 16));

      // requests directed to server
      if (packet.isRequest())
         dispatchByType(packet);
      else
         dispatchPacket(packet); // not a request for server - redirect

      // Acknowledgement follows dispatch and is skipped when dispatch throws an IOException.
      connection.acknowledge();
   }

   private void dispatchPacket(Packet packet)
      throws IOException
   {
      // Get packet type & input stream
      int packetType = packet.readInt((byte)0);
      // packetType keeps the outer type for parsePacket, while typeObj may be replaced by the
      // inner type and picks the processor.
      Integer typeObj = new Integer(packetType);
      InputStream in = packet.stream;

      // Get session context
      String context = packet.readString((byte)0);

      // sysinfo packet
      if (typeObj.intValue() == 18)
      {
         try
         {
            PayloadMessage payload = (PayloadMessage)
               new PayloadMessage().readFrom(in);
            dispatchSysInfo(context, payload);
         }
         catch (Exception e)
         {
            MORANGE.instance.log.print("dispatchSysInfo: " + e);
         }
         return;
      }

      if (typeObj.intValue() == 16)
      {
         CodedPacket codedPacket = (CodedPacket)
            new CodedPacket().readFrom(in);
         // Example: a type 16 packet wrapping inner type 14 reaches the processor registered for
         // 14 but is parsed with packetType 16.
         typeObj = new Integer(codedPacket.innerType);
         in = codedPacket.getStream();
      }
      else if (typeObj.intValue() == 17)
      {
         // get actual packet type
         StreamPacket pimPacket = (StreamPacket)
            new StreamPacket().readFrom(in);
         typeObj = new Integer(pimPacket.getTypeCode());
         in = pimPacket.getStream();

         MORANGE.instance.log.print("PIM_T=" + Integer.toString(typeObj.intValue()));
      }

      // Get packet processor
      PacketProcessor processor =
         (PacketProcessor)processors.get(typeObj);
      if (processor == null)
      {
         MORANGE.instance.log.print("Dispatch: " +
            "no processor for type " +
               Integer.toString(typeObj.intValue(), 16) + ".");
         return;
      }
      processPacket(packetType, context, packet.readBool((byte)0), in, processor);
   }

   private void processPacket(int packetType, String context, boolean isPim,
      InputStream in, PacketProcessor processor)
      throws IOException
   {
      // parse packet
      Message message = null;
      try
      {
         // A failed parse becomes a sentinel message that still reaches processMessage; only a null
         // result is skipped.
         message = processor.parsePacket(packetType, in);
      }
      catch (IOException e)
      {
         message = Message.IO_FAILED;
         MORANGE.instance.log.print("Parse: " + e);
         // The connection is acknowledged here on a parse failure, and onPacket acknowledges again
         // once dispatch returns.
         connection.acknowledge();
      }
      catch (Error e)
      {
         message = Message.ERROR_FAILED;
         MORANGE.instance.log.print("Parse: " + e);
         connection.acknowledge();
      }
      if (message == null)
      {
         MORANGE.instance.log.print("Dispatch: " + "packet not parsed.");
         return;
      }

      // process packet
      processor.processMessage(context, message);
      // After processing, a PIM packet in debug mode shows an alert on the current screen, if one
      // is shown.
      if (isPim && MORANGE.instance.isDebug() && MainCanvas.screens.isShown())
      {
         MainCanvas screen = MainCanvas.screens.current;
         if (screen == null)
            return;
         screen.showAlert(Strings.get("use this feature."), 1);
      }
   }

   private void dispatchSysInfo(String context, PayloadMessage message)
   {
      byte action = message.type;
      if (action == 0)
      {
         // was alive packet, report here
         MORANGE.instance.log.print("ServerPing");
         return;
      }

      ActionHandler handler = null;
      // A handler found by session context is removed as it is used, so it answers one packet; a
      // handler under the action code is kept.
      if (!StringUtil.isEmpty(context))
         handler = (ActionHandler)
            actionHandlers.remove(context);
      if (handler == null)
         handler = (ActionHandler)
            actionHandlers.get(new Byte(action));

      if (handler == null)
      {
         // Without a handler, tryProcessSysInfo covers action 5; anything else is logged.
         if (!tryProcessSysInfo(message))
            MORANGE.instance.log.print("DispatchSysInfo: " + "no processor for action " + action + ".");
      }
      else
         handler.handle(message);
   }
  
   // KICK OFF PROCESSOR
   private void handleKick(Packet packet)
      throws IOException
   {
      // get reason
      int reason;
      if (packet == null)
         reason = 1;
      else
         reason = StreamUtil.readKind(packet.stream);

      // A null packet counts as reason 1, which clears the account and session at once on this
      // thread and shows an alert.
      if (reason == 1)
      {
         // logout
         MORANGE.instance.log.print("Kicked off by another login.");
         MainCanvas.screens.getAccount().clear();
         connection.clearSession();

         // report
         String text = Strings.get("Your account is logged in from another place.");
         MainCanvas.screens.current.showAlert(text, 1);
      }
      else if (reason == 2)
      {
         // logout
         MORANGE.instance.log.print("Kicked off by server maintenance.");
         // Reason 2 runs on its own thread so the receiver loop keeps going during the countdown.
         Thread kickThread = new Thread()
            {
               public final void run()
               {
                  MainCanvas.screens.getAccount().clear();
                  connection.clearSession();

                  String msg = Strings.get("System is under maintenance. Will automatically login again soon.");
                  Notice notice = MainCanvas.screens.getAccount().showNotice(msg, 2);

                  int remain = 0;
                  long from = System.currentTimeMillis();
                  // 5*60*1000 is 300000 ms; the wait ends early once the account token becomes
                  // null.
                  while ((System.currentTimeMillis() - from) < 5*60*1000
                     && MainCanvas.screens.getAccount().token != null)
                  {
                     // Example: 2500 ms after from, remain is (300000 - 2500) / 1000 = 297, since
                     // integer division drops the fraction.
                     remain = (int)((5*60*1000-(int)(System.currentTimeMillis()-from))/1000);
                     notice.update(
                        Strings.get("System is under maintenance. Will automatically login again soon.") +
                           " (" + remain + ")");

                     try
                     {
                        Thread.sleep(1000);
                     }
                     catch (Exception e)
                     {
                     }
                  }
                  // If the token is still set after the full wait, the account logs out and the
                  // application restarts.
                  if (MainCanvas.screens.getAccount().token != null)
                  {
                     MainCanvas.screens.getAccount().logout();
                     MORANGE.instance.restart(true);
                  }
               }
         };
         kickThread.start();
      }
      else
      {
         // terminate connection
         connection.disconnect();
      }
   }

   private void showMessage(final PayloadMessage message)
   {
      Thread messageThread = new Thread() {
         public void run()
         {
            // elements holds the title at 0 and the body at 1; the screen is built on a new
            // thread, so tryProcessSysInfo returns true before it appears.
            Vector args = message.elements;

            String title = (String)args.elementAt(0);

            ItemListScreen screen = new ItemListScreen(title, null, false);
            TextItem text = new TextItem(screen, (String)args.elementAt(1),
               0, Colors.defaultColor, -1);
            screen.addItem(text);

            screen.show();
         }
      };
      messageThread.start();
   }

   private boolean tryProcessSysInfo(PayloadMessage message)
   {
      try
      {
         byte action = message.type;
         switch (action)
         {
         case 5:
            showMessage(message);
            return true;
         }
         return false;
      }
      catch (Exception e)
      {
         MORANGE.instance.log.print("ProcessSysInfo: " + e);
         return false;
      }
   }
}
