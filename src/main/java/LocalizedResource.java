import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** 
*  This is an example class that we use from any class in our source code to access the String 
*  resources.   String resource(s) are defined in the properties files.
*  There is a properties file for each supported language. Be sure to add a new properties file
*  for each new language.
****/
public class LocalizedResource
{
    /**
     * Locale and bundle are fixed when the class loads. If no "Caller" bundle is found, class
     * loading fails.
     */
    public static Locale currentLocale = Locale.getDefault();  
    public static ResourceBundle localizedStrings = 
                    ResourceBundle.getBundle("Caller", currentLocale);  // use Caller properties file


    
    /**
    *  The user should call this method with any parameters that he wishes to pass to the displayable string.
    *  
    *   @param resourceID String ID that matches to a key in a properites file
    *   @param inserts Object[] array of Object references 
    * 
    *  @return the formatted string
    **/
    public static String getString(String resourceID, Object[] inserts)
    {   
            // The locale is set before applyPattern, so numbers and dates in inserts are formatted
            // for it. {0}, {1} and so on are filled from inserts.
            MessageFormat mf = new MessageFormat("");
            mf.setLocale(currentLocale);
            mf.applyPattern(localizedStrings.getString(resourceID));
            return (mf.format(inserts));
    }
    
    public static String getString(String resourceID)
    {
        // An unknown key throws MissingResourceException.
        return localizedStrings.getString(resourceID);
    }
}
