// Replaces fox.base, the maker's separate extension registry library (not served by any registry).
package fox.base;

public interface IConfigElement {
    /** The element's tag name. */
    String getName();

    /** Null when the attribute is absent. */
    String getAttribute(String name);

    /** The child elements with this tag name; an empty array when there are none. */
    IConfigElement[] getChildren(String name);
}
