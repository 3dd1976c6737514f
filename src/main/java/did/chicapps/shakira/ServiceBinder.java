/*
 * Wraps a service object in a Binder so that a client bound in the same process can call it
 * directly through getService.
 */
package did.chicapps.shakira;

import android.os.Binder;

/**
 * Hands a bound client, in the same process, the service that made this binder.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(
        T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
