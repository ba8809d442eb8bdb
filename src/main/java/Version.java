/**
 * Holds fixed version and load strings, which the two static getters return unchanged.
 */
public class Version 
{
  static private final String appVersion = "43";
  static private final String appLoad    = "43.00.23.28";

  public final static String getVersion()
  {
    return appVersion;
  }
  public final static String getLoad()
  {
    return appLoad;
  }

}
