package fox.ninetales.prototype;

/**
 * How ObjectFactory hands out objects: one shared instance per class, or a new one each time.
 */
public enum Scope {
	singleton, prototype
}
