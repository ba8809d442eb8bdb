import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 *   Decodes URL-encoded strings: each '+' becomes a space and each
 *   triplet [%][hex][hex] becomes the byte it encodes; any other character
 *   stands for itself. The bytes are read as UTF-8.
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
            else if (ichar == '%' && i + 2 < uri.length()
                     && Character.digit(uri.charAt(i + 1), 16) >= 0 && Character.digit(uri.charAt(i + 2), 16) >= 0)
            {
                // Reads the two characters after '%' as hex digits; the i++ below then moves past
                // them. "%41" gives 4 * 16 + 1 = 65.
                int c1 = Character.digit(uri.charAt(++i), 16);
                int c2 = Character.digit(uri.charAt(++i), 16);
                byteArrayOut.write(c1 * 16 + c2);
            }
            else
            {
                // Written as its UTF-8 bytes; a surrogate pair is taken whole.
                String character = uri.substring(i, i + Character.charCount(uri.codePointAt(i)));
                byteArrayOut.writeBytes(character.getBytes(StandardCharsets.UTF_8));
                i += character.length() - 1;
            }
            i++;
        }
        // The collected bytes are turned into a String as UTF-8.
        return byteArrayOut.toString(StandardCharsets.UTF_8);
    } 
}
