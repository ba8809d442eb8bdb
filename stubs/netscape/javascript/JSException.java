package netscape.javascript;

/** Stand-in for Netscape's JavaScript bridge: a script that fails. */
public class JSException extends RuntimeException
{
}
