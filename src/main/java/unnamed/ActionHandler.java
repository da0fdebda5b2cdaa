package unnamed;

/**
 * Takes a sysinfo message registered for through PacketReceiver.registerAction.
 */
public interface ActionHandler
{
   void handle(PayloadMessage message);
}
