package com.cisco.ctc.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A generic proxy/interceptor that currently supports input param and return conversion.   Using
 * this class allows the subject "wrapped" in the proxy to exist separate from the proxy.
 *
 */

class StraightProxy implements InvocationHandler
{
    private Object             obj;
    private Method             resultConvertorMethod;
    private Method             inputConvertorMethod;
    
    /**
    * @param obj the wrapped instance
    * @param interfaces the interface types to which this proxy instance is expected to comply
    */
    public static Object newInstance(Object obj, 
                                     Method  resultConvertorMethod,
                                     Method  inputConvertorMethod,
                                     Class[] interfaces) {

        // The interfaces array must be non-empty; its first entry's loader defines the proxy
        // class.
        return
            Proxy.newProxyInstance(
                interfaces[0].getClassLoader(),
                interfaces,
                new StraightProxy(obj, resultConvertorMethod, inputConvertorMethod));
    }

    private StraightProxy(Object obj, 
                          Method  resultConvertorMethod,
                          Method  inputConvertorMethod) {
        this.obj = obj;
        this.resultConvertorMethod = resultConvertorMethod;
        this.inputConvertorMethod  = inputConvertorMethod;
        
    }

    // Loads the parameter types through the class loader of the wrapped class
    private Class[] getParameterTypes(Class classObj, Class[] paramTypes) throws ClassNotFoundException {
        // Types are reloaded by name so getMethod matches when the wrapped object comes from a
        // different class loader than the proxy interface; primitive types are the same in every
        // loader and are kept.
        if(paramTypes == null || paramTypes.length == 0) return paramTypes;
        ClassLoader objClassLoader = classObj.getClassLoader();
        Class[] loadedClassParams = new Class[paramTypes.length];
        for(int paramTypesIdx = 0; paramTypesIdx < paramTypes.length; paramTypesIdx++)
            loadedClassParams[paramTypesIdx] = paramTypes[paramTypesIdx].isPrimitive() ? paramTypes[paramTypesIdx]
                : Class.forName(paramTypes[paramTypesIdx].getName(), false, objClassLoader);
        return loadedClassParams;
      }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            final Class classObj     = obj.getClass();
            final Class[] paramTypes = getParameterTypes(classObj, method.getParameterTypes());
            // Only public methods are found. A missing one ends up wrapped in a RuntimeException
            // below.
            final Method proxyMethod = classObj.getMethod(method.getName(), paramTypes);

            Object[] convertedArgs   = null;
            // Param conversion
            if(inputConvertorMethod != null  && args != null && args.length > 0) {
            	convertedArgs = new Object[args.length];
            	
                for(int i = 0 ; i<args.length; i++) {
                    // Converters are invoked as static methods taking (value, method, index).
                    // Parameters get their position, and the result gets -1.
                    convertedArgs[i] = inputConvertorMethod.invoke(null, args[i],proxyMethod,new Integer(i));
                }
            } else {
            	// With no input converter, or no arguments, the original array is passed through
            	// unchanged.
            	convertedArgs=args;
            }
            
            final Object result = proxyMethod.invoke(obj, convertedArgs);

            Object retObj = result; // unless a convertor is present
            if(resultConvertorMethod != null) {
                retObj = resultConvertorMethod.invoke(null, result,proxyMethod,new Integer(-1));
            }
        
            return retObj;
        } catch(InvocationTargetException e) {
            // Unwrapped so callers see the wrapped method's or converter's own exception rather
            // than the reflection wrapper.
            throw e.getTargetException();
        } catch(Throwable t) {
            throw new RuntimeException("unexpected invocation exception: "+t.getMessage(), t);
        }
    }
}
