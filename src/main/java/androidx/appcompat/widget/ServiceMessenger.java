/*
 * Wraps a binder in a Messenger only after its interface descriptor shows it is one, so send
 * always goes to an IMessenger. Any other descriptor, null included, makes the constructor throw
 * RemoteException, and no object is made.
 */
package androidx.appcompat.widget;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The service's Messenger, taken only from a binder that is one.
 */
public class ServiceMessenger {

    private final Messenger messenger;

    public ServiceMessenger(final IBinder binder) throws RemoteException {
        final String descriptor = binder.getInterfaceDescriptor();
        if (!"android.os.IMessenger".equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        this.messenger = new Messenger(binder);
    }

    public void send(final Message message) throws RemoteException {
        this.messenger.send(message);
    }
}
