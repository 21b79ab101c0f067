/*
 * Produces an adapter of the requested type for a given object.
 */
package fox.ninetales.adapter;

public interface IAdapterFactory {
    <T> T getAdapter(Object adaptableObject, Class<T> adapterType);
}
