/*
 * Interface for registering observers under a notification name, removing them one at a time or
 * all at once for a name, and notifying them with a parameter.
 */
package fox.ninetales.notification;

public interface ISubject {
	public void addObserver( String notification, IObserver observer );
	public void removeObserver( String notification );
	public void removeObserver( String notification, IObserver observer );
	public void notifyObserver( String notification,Object param );
	public void asyncNotifyObserver( String notification,Object param );
}
