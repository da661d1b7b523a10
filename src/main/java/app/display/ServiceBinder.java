package app.display;

import android.os.Binder;

/**
 * The binder ConnectionService returns; a bound caller needs nothing more from it.
 */
public class ServiceBinder extends Binder {
}
