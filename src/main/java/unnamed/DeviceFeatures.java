package unnamed;

/**
 * What the phone can do.
 */
public final class DeviceFeatures
{
   public static boolean supportsSms()
   {
      return SmsSupport.isAvailable();
   }
}
