package fox.ninetales;

import fox.ninetales.adapter.IAdapterFactory;

/** Adapts any object to a CharSequence describing it. */
public class TestAdapterFactory implements IAdapterFactory {
    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        return adapterType.cast("adapted " + adaptableObject);
    }
}
