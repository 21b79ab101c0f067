// Replaces fox.base, the maker's separate extension registry library (not served by any registry).
package fox.base;

/**
 * One extension element; each child element is one config element.
 */
public interface IExtension {
    IConfigElement[] getConfigElements();
}
