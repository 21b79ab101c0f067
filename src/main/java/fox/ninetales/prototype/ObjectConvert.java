/*
 * Turns a text value into an instance of a requested Java type, such as a parsed parameter for a
 * call. The method tries the requested types in a fixed order. Text that cannot be parsed makes
 * the parsing call throw, and any type that is not handled ends in an IllegalArgumentException.
 */
package fox.ninetales.prototype;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectConvert {
	/**
	 * Converts text to the given type: String (and its supertypes), each primitive and its box,
	 * JSONObject or JSONArray. Text that does not convert, or any other type, throws.
	 */
	public static Object str2Object( String value,Class<?> type ) throws Exception {
		// Covers String itself and also its supertypes such as Object or CharSequence; the text is
		// returned untrimmed.
		if ( type.isAssignableFrom( String.class ) ) {
			return value;
		}
		// Only the number and boolean branches use the trimmed text: for example, " 42 " gives 42
		// for int, while "300" for byte throws because it does not fit.
		String text = value.trim();
		if ( type == int.class || type == Integer.class ) {
			return Integer.valueOf( text );
		}
		if ( type == long.class || type == Long.class ) {
			return Long.valueOf( text );
		}
		if ( type == short.class || type == Short.class ) {
			return Short.valueOf( text );
		}
		if ( type == byte.class || type == Byte.class ) {
			return Byte.valueOf( text );
		}
		if ( type == double.class || type == Double.class ) {
			return Double.valueOf( text );
		}
		if ( type == float.class || type == Float.class ) {
			return Float.valueOf( text );
		}
		if ( type == boolean.class || type == Boolean.class ) {
			// Boolean.valueOf would turn any other text into false, so anything but "true" or
			// "false" (in any case) falls through and throws, as "yes" does.
			if ( "true".equalsIgnoreCase( text ) || "false".equalsIgnoreCase( text ) ) {
				return Boolean.valueOf( text );
			}
		} else if ( type == char.class || type == Character.class ) {
			// Uses the untrimmed value, so " a" is two characters and is rejected.
			if ( value.length() == 1 ) {
				return value.charAt( 0 );
			}
		} else if ( type == JSONObject.class ) {
			return new JSONObject( value );
		} else if ( type == JSONArray.class ) {
			return new JSONArray( value );
		}
		throw new IllegalArgumentException( String.format( "can not convert [%s] to %s",value,type.getName() ) );
	}
}
