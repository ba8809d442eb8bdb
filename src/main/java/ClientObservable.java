import java.util.Observable;

/**
*  ClientObservable handles the notification of viewer actions.  This
*  class is based on the Observer/Observable experience.
***/
public class ClientObservable extends Observable
{
    /**
     * Observable.setChanged is protected; this public wrapper lets ChatClient mark a change before
     * notifying.
     */
    public void doSetChanged()
    {
        super.setChanged();
    }
}
