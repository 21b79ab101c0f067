// Replaces fox.base, the maker's separate extension registry library (not served by any registry).
package fox.base;

/**
 * The extensions declared for one point, in load order.
 */
public interface IExtensionPoint {
    IExtension[] getExtensions();
}
