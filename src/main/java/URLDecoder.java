import java.io.ByteArrayOutputStream;

/**
 *   Decodes URL-encoded strings: each '+' becomes a space and each
 *   triplet [%][hex][hex] becomes the byte it encodes.
 */
public class URLDecoder
{
    // Disallow instantiation
    private URLDecoder()
    {
    }


    /**
     *   Decode a URL-encoded string.
     *
     *   @param uri The encoded string.
     *
     *   @return The decoded string.
     */
    public static String decode(String uri)
    {
        ByteArrayOutputStream byteArrayOut = 
            new ByteArrayOutputStream(uri.length());
        
        int i = 0;
        while (i < uri.length())
        {
            char ichar = uri.charAt(i);
            if (ichar == '+')
            {
                // '+' stands for a space in URL encoding.
                byteArrayOut.write(' ');
            }
            else if (ichar == '%')
            {
                // Reads the two characters after '%' as hex digits; the i++ below then moves past
                // them. "%41" gives 4 * 16 + 1 = 65.
                int c1 = Character.digit(uri.charAt(++i), 16);
                int c2 = Character.digit(uri.charAt(++i), 16);
                byteArrayOut.write((char)(c1 * 16 + c2));
            }
            else
            {
                byteArrayOut.write(ichar);
            }
            i++;
        }
        // The collected bytes are turned into a String with the platform default charset.
        return byteArrayOut.toString();
    } 
}
