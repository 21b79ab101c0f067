/*
 * Calls a reflected method using string arguments. invoke checks the argument count against the
 * method's parameters, converts each string to its declared parameter type through
 * ObjectConvert.str2Object, and then calls the method on the given target.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Method;

public class MethodInvoker {
	private static Object[] adjustParamByType( Class<?>[] paramTypes,
	        String[] srcParams ) throws Exception {
		
		int size = srcParams.length;
		Object[] params = new Object[size];

		for ( int i = 0; i < size; i++ ) {
			params[i] = ObjectConvert.str2Object( srcParams[i],paramTypes[i] );
		}

		return params;
	}

	public static Object invoke( Object invoker,Method method,String[] params )
	        throws Exception {
		Class<?>[] paramTypes = method.getParameterTypes();

		// If the counts differ, the method is never called and a NoSuchMethodException is thrown
		// instead; for example, passing two strings to a one-parameter method fails here.
		if ( params.length == paramTypes.length ) {
			if ( params.length == 0 ) {
				return method.invoke( invoker,new Object[] {} );
			}

			Object[] args = adjustParamByType( paramTypes,params );
			return method.invoke( invoker,args );
		}

		throw new NoSuchMethodException( "parameters not compatible" );
	}
}
