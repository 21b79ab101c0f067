package fox.ninetales.notification;

/**
 * Receives the notifications an ISubject sends under the names it was added for.
 */
public interface IObserver {
}
