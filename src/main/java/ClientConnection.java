/**
 * Abstract message channel: read, report available data, and write messages, optionally with an
 * id.
 */
public abstract class ClientConnection
{
    public abstract String read();
    public abstract int available();
    public abstract void write(String message);
    public abstract void write(String message, String id);
}
