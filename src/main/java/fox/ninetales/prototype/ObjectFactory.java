/*
 * Builds objects by reflection from a Class or a class name. Each call either makes a new object,
 * or, when the scope is singleton, returns one cached object per class name from a register held
 * by the shared static instance. Lookups and creation for singletons run under a lazily created
 * lock, so two threads cannot both create and store an object for the same name. The constructor
 * is chosen from the runtime classes of the given arguments.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ObjectFactory {
	private Map<String,ObjectRecorder> objectRegister = new HashMap<String,ObjectRecorder>();
	private static ObjectFactory instance = new ObjectFactory();

	public static ObjectFactory getInstance() {
		return instance;
	}

	public boolean has( String className ) {
		return objectRegister.containsKey( className );
	}

	public Object get( String className,Scope scope,Object... parameters )
	        throws Exception {
		ClassLoader classLoader = ObjectFactory.class.getClassLoader();
		Class<?> clazz = classLoader.loadClass( className );
		return this.get( clazz,scope,parameters );
	}

	public Object get( Class<?> clazz,Scope scope,Object... parameters )
	        throws Exception {
		if ( scope == Scope.singleton ) {
			String clazzName = clazz.getName();
			synchronized (mutex()) {
				ObjectRecorder rec = objectRegister.get( clazzName );

				// A record whose class differs from the one requested (same name, but a different
				// Class object, such as one loaded by another class loader) is replaced, and the
				// new object overwrites the old entry.
				if ( rec == null || rec.clazz != clazz ) {
					rec = new ObjectRecorder();
					rec.instance = this.newInstance( clazz,parameters );
					rec.clazz = clazz;
					objectRegister.put( clazzName,rec );
					
				}

				return rec.instance;
			}
		}

		// Non-singleton scopes get a new object on every call and never read or write the
		// register.
		return this.newInstance( clazz,parameters );
	}

	private Object newInstance( Class<?> clazz,Object... parameters )
	        throws NoSuchMethodException, InstantiationException,
	        IllegalAccessException, InvocationTargetException {
		Object instance;

		if ( parameters != null ) {
			Class<?>[] parameterTypes = new Class[parameters.length];

			for ( int i = 0; i < parameters.length; i++ ) {
				// getConstructor matches these exact runtime classes, so the class needs a public
				// constructor declared with exactly these types. An empty varargs array selects
				// the no-argument constructor.
				parameterTypes[i] = parameters[i].getClass();
			}

			Constructor<?> constructor = clazz.getConstructor( parameterTypes );
			instance = constructor.newInstance( parameters );
		}
		else {
			Constructor<?> constructor = clazz.getConstructor();
			instance = constructor.newInstance();
		}

		return instance;
	}

	private class ObjectRecorder {
		public Class<?> clazz;
		public Object instance;
	}
	// lazily created lock guarding the singleton register
	private volatile Object mutexDoNotUseDirectly;

	private Object mutex() {
		Object mutex = mutexDoNotUseDirectly;
		if ( mutex == null ) {
			synchronized ( this ) {
				mutex = mutexDoNotUseDirectly;
				if ( mutex == null ) {
					mutexDoNotUseDirectly = mutex = new Object();
				}
			}
		}
		return mutex;
	}

}
