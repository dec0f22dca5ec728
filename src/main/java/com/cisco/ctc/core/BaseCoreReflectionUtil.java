package com.cisco.ctc.core;

import sellatix.util.IExecArgs;
import sellatix.util.KDebug;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Helpers for objects whose classes come from another class loader. Such an object's interfaces
 * have the same names as ours but are distinct Class objects, so it cannot be cast. Instead it is
 * wrapped in a StraightProxy that implements the interface from the wanted loader, and types are
 * matched by name, never by Class identity.
 */
public class BaseCoreReflectionUtil {

    protected static final Class[] StringArgTypes;
    private static final Class ME;
    protected static final Class[] OBJECT_METHOD_ARGS_TYPES;
    protected static final Method JRE_VERSION_CONVERTOR_METHOD;

    static {
        StringArgTypes = new Class[] {
                String.class
        };
        // ME must be assigned before the lookup at the end of this block, because
        // getDeclaredMethod(String, Class[]) reads it.
        ME = BaseCoreReflectionUtil.class;
        // Every converter below has this (Object, Method, int) signature. If one changes, its
        // lookup fails while this class initializes.
        OBJECT_METHOD_ARGS_TYPES = new Class[] {
                Object.class,
                Method.class,
                int.class
        };
        JRE_VERSION_CONVERTOR_METHOD = 
            getDeclaredMethod("jreVersionConvertor", OBJECT_METHOD_ARGS_TYPES);
        
    }

    /**
     * Static initializers run in textual order, so these lookups must stay below the static block
     * that fills OBJECT_METHOD_ARGS_TYPES. Above it the array is still null, a no-argument method
     * is looked for, and class initialization fails.
     */
    protected static final Method DOWNLOAD_ITEM_CONVERTOR_METHOD = 
        getDeclaredMethod("downloadItemConvertor", OBJECT_METHOD_ARGS_TYPES);

    protected static final Method FUTURE_PROOFER_CONVERTOR_METHOD = 
        getDeclaredMethod("futureProoferConvertor", OBJECT_METHOD_ARGS_TYPES);

    /**
     * The full name of the Core's IDownloadItem
     */
    private static final String IDOWNLOADITEM_CLASSNAME = IDownloadItem.class.getName();
    /**
     * The full name of the Core's IJreVersion
     */
    private static final String IJREVERSION_CLASSNAME = IJreVersion.class.getName();
    /**
     * The full name of the Core's INgrp
     */
    private static final String INGRP_CLASSNAME = INgrp.class.getName();
    /**
     * The full name of the Core's IFutureProofer
     */
    private static final String IFUTUREPROOFER_CLASSNAME = IFutureProofer.class.getName();

    protected static final KDebug db = new KDebug("CoreReflectionUtil");

    protected BaseCoreReflectionUtil() {}

    /**
     * Looks up a declared method of this class.
     * @param name The method name
     * @param types The method argument types
     * @return The declared Method of this class
     */
    protected static Method getDeclaredMethod(String name, Class[] types) {
        return getDeclaredMethod(ME, name, types);
    }

    /**
     * Basically a wrapper utility around java.lang.Class#getDeclaredMethod(String name, Class[] types)
     * @param name The method being hunted-for's name
     * @param types The method being hunted-for's argument types
     * @return The Method of c with the name name and with the arguments types as specified by types
     * @throws NullPointerException If c is null
     * @throws RuntimeException - wraps a NoSuchMethodException if the specified method could not be found
     * @throws SecurityException If there is a security manager and it denies access to the method
     */
    protected static Method getDeclaredMethod(Class c, String name, Class[] types) {
        Method m = null;
        try {
            m = c.getDeclaredMethod(name, types);
        } catch (Throwable t) {
            // Unchecked exceptions pass through, while checked exceptions and Errors are wrapped.
            // A missing method during static initialization therefore surfaces as
            // ExceptionInInitializerError.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }
        }
        return m;
    }

    /**
     * Returns callingObject unchanged if the argument/return type is primitive or a java.* class,
     * null if that type is not IJreVersion, otherwise a proxy of type IJreVersion.
     * @param callingObject The object to convert (if necessary)
     * @param method The method whose argument or return type is inspected
     * @param argumentIndex The argument index, or a negative value for the return type
     * @return The converted object
     * @throws ClassNotFoundException
     */
    static Object jreVersionConvertor(
        Object callingObject, 
        Method method,
        int argumentIndex) 
    throws ClassNotFoundException {
        if (callingObject == null) {
            return null;
        }
        Class jreVersionClass;
        // A negative argumentIndex selects the return type. Otherwise it must be a valid parameter
        // index, or getParameterTypes()[argumentIndex] throws ArrayIndexOutOfBoundsException.
        if (argumentIndex >= 0) {
            jreVersionClass = 
                method.getParameterTypes()[argumentIndex]; 
        } else {
            jreVersionClass = method.getReturnType();
        }
        // Primitive and java.* types are the same Class on both sides, since application loaders
        // cannot define java.* classes, so such values pass unchanged.
        if (
            !jreVersionClass.isPrimitive() 
            && !jreVersionClass.getName().startsWith("java.")
        ) {
            if (!jreVersionClass.getName().equals(IJREVERSION_CLASSNAME)) {
                return null;
            }
            // For an argument, the proxy must implement the interface as the callee's parameter
            // type sees it, so it is loaded through that type's loader. For a return value, this
            // side's IJreVersion is used.
            Class theClass;
            if (argumentIndex >= 0) {
                theClass = 
                    jreVersionClass.getClassLoader().loadClass(IJREVERSION_CLASSNAME);
            } else { 
                theClass = IJreVersion.class;
            }
            return createStraightProxy(theClass, callingObject, null);
        }
        return callingObject;
    }

    /**
     * Returns callingObject unchanged if the argument/return type is primitive or a java.* class,
     * null if that type is not INgrp, otherwise a proxy of type INgrp.
     * @param callingObject The object to convert (if necessary)
     * @param method The method whose argument or return type is inspected
     * @param argumentIndex The argument index, or a negative value for the return type
     * @return The converted object
     */
    static Object ngrpConvertor(
            Object callingObject, 
            Method method,
            int argumentIndex) {
        if (callingObject == null) {
            return null;
        }
        Class thisArgType = null;
        if (argumentIndex >= 0) {
            thisArgType = method.getParameterTypes()[argumentIndex]; 
        } else {
            thisArgType = method.getReturnType();
        }
        if (
                !thisArgType.isPrimitive() 
                && !thisArgType.getName().startsWith("java.")
            ) {
                // Unlike jreVersionConvertor, both directions use this side's INgrp.
                if (!thisArgType.getName().equals(INGRP_CLASSNAME)) {
                    return null;
                }
                return createStraightProxy(
                    INgrp.class,
                    callingObject,
                    null
                );
            }
        return callingObject;
    }


    /**
     * Returns null if the argument/return type (or its component type) is not IDownloadItem,
     * otherwise a proxy of type IDownloadItem, or an array of such proxies.
     * @param callingObject The object to convert (if necessary)
     * @param method The method whose argument or return type is inspected
     * @param argumentIndex The argument index, or a negative value for the return type
     * @return The converted object
     */
    static Object downloadItemConvertor(
        Object callingObject, 
        Method method,
        int argumentIndex) throws IOException, ClassNotFoundException {
        if (callingObject == null) {
            return null;
        }
        Class thisArgType;
        if (argumentIndex >= 0) {
            thisArgType = 
                method.getParameterTypes()[argumentIndex]; 
        } else {
            thisArgType = method.getReturnType();
        }
        // Arrays are matched on their component type. IDownloadItem and IDownloadItem[] both match
        // the name check below.
        boolean isArray = thisArgType.isArray();
        if (isArray) {
            thisArgType = thisArgType.getComponentType();
        }
        // There is no primitive or java.* pass-through here. Any other type, String and int
        // included, gives null, which futureProoferConvertor reads as "not handled".
        if (!thisArgType.getName().equals(IDOWNLOADITEM_CLASSNAME)) {
            return null;
        }
        Object rtnValue = null;
        if (!isArray) {
            rtnValue =
                createStraightProxy(
                    IDownloadItem.class,
                    callingObject,
                    null
                );
        } else {
            int arrayLength = Array.getLength(callingObject);
            Class finalClass;
            // A new array of the target component type is filled with one proxy per element,
            // keeping the length. For an argument, the component interface is loaded through the
            // method's declaring class loader; for a return value, this side's IDownloadItem is
            // used.
            if (argumentIndex >= 0) {
                finalClass = 
                    loadFromDeclaringClassLoader(
                        IDownloadItem.class, 
                            method
                        );
            } else {
                finalClass = IDownloadItem.class;
            }
            rtnValue = Array.newInstance(finalClass, arrayLength);
            for (int i = 0; i < arrayLength; i++) {
                Array.set(rtnValue, i, 
                    createStraightProxy(
                        finalClass, 
                        Array.get(callingObject, i),
                        null
                    )
                );
            }
        }
        return rtnValue;
    }

    static Object futureProoferConvertor(
        Object callingObject, 
        Method method,
        int argumentIndex) 
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (callingObject == null) {
            return null;
        }
        Class thisArgType;
        if (argumentIndex >= 0) { 
            thisArgType = method.getParameterTypes()[argumentIndex];
        } else {
            thisArgType = method.getReturnType();
        }
        // Arrays need the loop below because their names do not start with "java.". For example,
        // String[] is named "[Ljava.lang.String;", so its base type is tested after the dimensions
        // are stripped, and int[][] likewise ends at int.
        if (thisArgType.isPrimitive() || thisArgType.getName().startsWith("java.")) {
            return callingObject;
        }
        Class origClass = thisArgType;
        while (thisArgType.isArray()) {
            thisArgType = thisArgType.getComponentType();
            if (
                thisArgType.isPrimitive()
                || thisArgType.getName().startsWith("java.")
            ) { 
                return callingObject;
            }
        }
        // Restore the declared type, because the loop above stripped array dimensions. The
        // IFutureProofer match and the error message need the original.
        thisArgType = origClass;
        // Converters are tried in order and the first non-null result wins: IDownloadItem (or an
        // array of them), then a JreReqs runtime class, then INgrp, then IFutureProofer.
        // getJreReqs tests the object's runtime class name rather than the declared type.
        Object rtnValue = downloadItemConvertor(callingObject, method, argumentIndex);
        if (rtnValue == null) {
            rtnValue = getJreReqs(callingObject);
        }
        if (rtnValue == null) {
            rtnValue = ngrpConvertor(callingObject, method, argumentIndex);
        }
        if (rtnValue == null && thisArgType.getName().equals(IFUTUREPROOFER_CLASSNAME)) {
            // The proxy implements IFutureProofer as loaded by the declared type's own loader. It
            // is given this same converter for both method slots, so nested values go through
            // futureProoferConvertor again.
            rtnValue = 
                createStraightProxy(
                    thisArgType.getClassLoader().
                        loadClass(IFUTUREPROOFER_CLASSNAME), 
                    callingObject,
                    FUTURE_PROOFER_CONVERTOR_METHOD,
                    FUTURE_PROOFER_CONVERTOR_METHOD
                );
        }
        // Reached for any non-java, non-primitive type that none of the converters recognised.
        if (rtnValue == null) {
            throw new IllegalStateException(
                "Logic missing in the futureProoferConvertor method to convert FutureProofer method " +
                "return type: " + thisArgType.getName());
        }
        return rtnValue;

    }

    protected static Object createStraightProxy(Class c, Object callingObject, Method resultConvertorMethod) {
        return createStraightProxy(c, callingObject, resultConvertorMethod, null);
    }

    protected static Object createStraightProxy(
            Class c, 
            Object callingObject, 
            Method resultConvertorMethod, 
            Method inputConvertorMethod) {
        // Only interfaces are accepted, and a class is rejected before any proxy is built.
        if (!c.isInterface()) {
            throw new IllegalArgumentException(
                "Class c: " + c.getName() + " must be an interface");
        }
        return StraightProxy.newInstance(callingObject, resultConvertorMethod, inputConvertorMethod, new Class[] { c });
    }

    /**
     * Load the class of the same name from the class loader of the method's declaring class
     * @param c - the class whose name is loaded
     * @param method - the method whose declaring class loader is used
     * @return The corresponding Class from that class loader
     * @throws ClassNotFoundException
     */
    static Class loadFromDeclaringClassLoader(
        Class c, 
        Method method) 
    throws ClassNotFoundException {
        return method.getDeclaringClass().getClassLoader()
            .loadClass(c.getName());
    }

    /**
     * A null parent leaves only bootstrap classes and the jar at launcherUrl visible, not this
     * application's classes. Each call builds a new loader, so two calls give distinct Class
     * objects for the same name.
     */
    public static Class loadClass (URL launcherUrl, String className) throws ClassNotFoundException {
        return new URLClassLoader(new URL[] {
            launcherUrl
        }, null).loadClass(className);
    }


    /**
     * If jreVersion is an instance of IJreVersion, send it back, else create
     * a proxy of this class so that they can invoke getter methods to get the eqivalent data.
     * @param jreVersion
     * @return The properly cast IJreVersion instance of the specified jreVersion instance
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    public static IJreVersion getJreVersion(Object jreVersion) 
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // null passes through as null, and an object that already implements this side's
        // IJreVersion needs no proxy. Any other object is proxied without checking its type.
        if (jreVersion == null || jreVersion instanceof IJreVersion) {
            return (IJreVersion) jreVersion;
        }
        return 
            (IJreVersion) 
            createStraightProxy(
                IJreVersion.class,
                jreVersion,
                null);
    }

    /**
     * If jreReqs is an instance of IJreReqs, send it back, else create
     * a proxy of this class so that they can invoke getter methods to get the eqivalent data.
     * @param jreReqs
     * @return The properly cast IJreReqs instance if the specified jreReqs instance
     * is "like unto" an IJreReqs.:-). Returns null if the specified jreReq instance 
     * IS NOT like unto an IJreReqs instance
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static IJreReqs getJreReqs(Object jreReqs) 
    throws ClassNotFoundException, InstantiationException, IllegalAccessException   {
        if (jreReqs == null || jreReqs instanceof IJreReqs ) {
            return (IJreReqs) jreReqs;
        }
        // Only the exact runtime class name com.cisco.ctc.core.JreReqs matches, from any loader. A
        // subclass returns null.
        if (!jreReqs.getClass().getName().equals(JreReqs.class.getName())) {
            return null;
        }

        // jreVersionConvertor fills both method slots of the proxy.
        return 
            (IJreReqs) createStraightProxy(
                IJreReqs.class,
                jreReqs,
                JRE_VERSION_CONVERTOR_METHOD,
                JRE_VERSION_CONVERTOR_METHOD
                );
    }

    /**
     * Load the class which will expose the methods needed of an sellatix.util.IExecArgs instance
     * @param cl - the class loader to load sellatix.util.ExecArgs from
     * @return The properly cast IExecArgs instance
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     */
    public static IExecArgs getExecArgs(ClassLoader cl) 
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // ExecArgs needs an accessible no-argument constructor. Class.newInstance also rethrows
        // whatever that constructor throws.
        Class execArgsClassForName = cl.loadClass("sellatix.util.ExecArgs");
        Object execArgs = execArgsClassForName.newInstance();
        return (IExecArgs) createStraightProxy(
            IExecArgs.class,
            execArgs,
            null);
    }

    /**
     * Get a FutureProofer instance loaded from the specified class loader
     * @param cl
     * @return The properly cast IFutureProofer instance
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws InvocationTargetException
     */
    public static IFutureProofer getFutureProofer(ClassLoader cl) 
    throws ClassNotFoundException, InstantiationException, InvocationTargetException {
        // FutureProofer may offer a public no-argument constructor or a public static instance()
        // or getInstance(), and newInstance tries them in that order.
        Class futureProoferForName = cl.loadClass("com.cisco.ctc.core.FutureProofer");
        Object futureProofer = newInstance(futureProoferForName);
        return 
            (IFutureProofer) 
            createStraightProxy(
                IFutureProofer.class, 
                    futureProofer,
                    FUTURE_PROOFER_CONVERTOR_METHOD, 
                FUTURE_PROOFER_CONVERTOR_METHOD);
    }

    protected static Object newInstance(Class c)
    throws InvocationTargetException, InstantiationException {
        Constructor nullConstructor = null;
        try {
            // getConstructor only sees public constructors, and the class must be public too. If
            // either is missing, the factory methods are tried next.
            nullConstructor = c.getConstructor(null);
            if ((c.getModifiers() & Modifier.PUBLIC) != 0) {
                return c.newInstance();
            }
        } catch (NoSuchMethodException nsme) {

        } catch (IllegalAccessException iae) {
            
        } catch (SecurityException se) {
            
        }
        Method m = null;
        try {
            // Only a method declared on c itself counts, not an inherited one, and it must be
            // public and static. Exceptions thrown inside it surface as InvocationTargetException.
            m = c.getDeclaredMethod("instance", null);
            int mods = m.getModifiers();
            if (
            (mods & Modifier.PUBLIC) != 0 
            && ((mods & Modifier.STATIC) != 0)
            ) {
                return m.invoke(null, null);
            }
        } catch (NoSuchMethodException nsme) {

        } catch (IllegalAccessException iae) {
            
        } catch (SecurityException se) {
            
        }

        try {
            m = c.getDeclaredMethod("getInstance", null);
            int mods = m.getModifiers();
            if (
            (mods & Modifier.PUBLIC) != 0 
            && ((mods & Modifier.STATIC) != 0)
            ) {
                return m.invoke(null, null);
            }
        } catch (NoSuchMethodException nsme) {

        } catch (IllegalAccessException iae) {
            
        } catch (SecurityException se) {
            
        }
        // null when no strategy applies.
        return null;
    }

    /**
     * Reads a declared instance field, searching the superclasses and bypassing access checks
     * @param callingObject
     * @param fieldName
     * @return The instance field value
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static Object getInstanceFieldValue(Object callingObject, String fieldName) 
    throws NoSuchFieldException, IllegalAccessException {
        // callingObject must not be null. The search starts at the runtime class and climbs the
        // superclass chain until the field is found or Object is reached. Object's own fields are
        // never searched.
        Class thisClass = callingObject.getClass();
        Field f = null;
        while (true) {
            try {
                f = thisClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                thisClass = thisClass.getSuperclass();
            }
            if (
                f != null 
                || thisClass == null 
                || thisClass.equals(Object.class)
            ) { 
                break;
            }
        }

        if (f == null) throw new NoSuchFieldException(fieldName);
        // Lets private and otherwise inaccessible fields be read.
        f.setAccessible(true);
        return f.get(callingObject);
    }
}
