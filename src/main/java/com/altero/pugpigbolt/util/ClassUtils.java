/*
 * Resolves classes by package and simple name through reflection and checks them against an
 * expected type. It then builds instances with a no-argument constructor, a constructor taking one
 * object, or one taking an object plus a primitive boolean. Each method logs the reflection
 * exceptions it catches at debug level and returns null instead, so callers must null-check. Every
 * instanceFromName overload goes through classFromName first, so a missing class or one of the
 * wrong type gives null before any constructor is looked up.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ClassUtils {
    /**
     * The name passed to Class.forName is packageName, a dot, then className. A class that cannot
     * be found and one not assignable to expectedType both give null.
     */
    public static <TargetClass> Class<TargetClass> classFromName(String className, String packageName, java.lang.Class<TargetClass> expectedType) {
        Class<TargetClass> validatedClass = null;

        Class<?> classFromName = null;

        try {
            // The one-argument Class.forName also initialises the class, running its static
            // initialisers.
            classFromName = Class.forName(packageName + "." + className);
        } catch (ClassNotFoundException e) {
            App.getLog().d("ClassUtils: ClassNotFoundException: %s", e.getMessage());
        }

        // When the lookup failed, the else branch runs with a null class and so still returns
        // null. The unchecked cast is only reached after the isAssignableFrom test passes.
        if (classFromName != null && !expectedType.isAssignableFrom(classFromName))
            App.getLog().d("ClassUtils: Unexpected class type: %s isn't a %s", classFromName.getCanonicalName(), expectedType.getCanonicalName());
        else
            validatedClass = (Class<TargetClass>) classFromName;

        return validatedClass;
    }

    /**
     * Needs an accessible no-argument constructor. Class.newInstance passes on any exception
     * thrown inside that constructor, and such exceptions are not among those caught here.
     */
    public static <TargetClass> TargetClass instanceFromClass(java.lang.Class<TargetClass> classToInstance) {
        TargetClass instance = null;

        try {
            instance = classToInstance.newInstance();
        } catch (IllegalAccessException e) {
            App.getLog().d("ClassUtils: IllegalAccessException in classFromName (%s): %s", classToInstance.getCanonicalName(), e.getMessage());
        } catch (InstantiationException e) {
            App.getLog().d("ClassUtils: InstantiationException in classFromName (%s): %s", classToInstance.getCanonicalName(), e.getMessage());
        }

        return instance;
    }

    public static <TargetClass> TargetClass instanceFromName(String className, String packageName, java.lang.Class<TargetClass> expectedType) {
        TargetClass instance = null;

        try {
            Class<TargetClass> validatedClass = classFromName(className, packageName, expectedType);

            if (validatedClass != null)
                instance = validatedClass.newInstance();
        } catch (IllegalAccessException e) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName (%s): %s", className, e.getMessage());
        } catch (InstantiationException e) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName (%s): %s", className, e.getMessage());
        }

        return instance;
    }

    public static <TargetClass, P1> TargetClass instanceFromName(String className, String packageName, java.lang.Class<TargetClass> expectedType, P1 p1) {
        TargetClass instance = null;

        try {
            Class<TargetClass> validatedClass = classFromName(className, packageName, expectedType);

            if (validatedClass != null) {
                // The lookup matches p1's exact runtime class. A constructor declared with a
                // supertype or interface of p1 is not found, and the resulting
                // NoSuchMethodException yields null. A null p1 throws NullPointerException from
                // getClass(), which is not caught.
                Constructor<TargetClass> constructor = validatedClass.getDeclaredConstructor(p1.getClass());

                // getDeclaredConstructor can return a non-public constructor, which newInstance
                // then rejects with IllegalAccessException, logged here as null.
                instance = constructor.newInstance(p1);
            }
        } catch (IllegalAccessException e) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName(x) (%s): %s", className, e.getMessage());
        } catch (InstantiationException e) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName(x) (%s): %s", className, e.getMessage());
        } catch (NoSuchMethodException e) {
            App.getLog().d("ClassUtils: NoSuchMethodException in instanceFromName(x) (%s): %s", className, e.getMessage());
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the constructor threw, so the wrapped
            // exception's message is logged when present.
            String errorMessage = e.getTargetException() != null ? e.getTargetException().getMessage() : e.getMessage();

            App.getLog().d("ClassUtils: InvocationTargetException in instanceFromName(x) (%s): %s", className, errorMessage);
        }

        return instance;
    }

    public static <TargetClass, P1> TargetClass instanceFromName(String className, String packageName, java.lang.Class<TargetClass> expectedType, P1 p1, boolean p2) {
        TargetClass instance = null;

        try {
            Class<TargetClass> validatedClass = classFromName(className, packageName, expectedType);

            if (validatedClass != null) {
                // Boolean.TYPE is the primitive boolean, so the target constructor must take a
                // boolean, not a Boolean, as its second parameter.
                Constructor<TargetClass> constructor = validatedClass.getDeclaredConstructor(p1.getClass(), Boolean.TYPE);

                instance = constructor.newInstance(p1, p2);
            }
        } catch (IllegalAccessException e) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName(x) (%s): %s", className, e.getMessage());
        } catch (InstantiationException e) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName(x) (%s): %s", className, e.getMessage());
        } catch (NoSuchMethodException e) {
            App.getLog().d("ClassUtils: NoSuchMethodException in instanceFromName(x) (%s): %s", className, e.getMessage());
        } catch (InvocationTargetException e) {
            String errorMessage = e.getTargetException() != null ? e.getTargetException().getMessage() : e.getMessage();

            App.getLog().d("ClassUtils: InvocationTargetException in instanceFromName(x) (%s): %s", className, errorMessage);
        }

        return instance;
    }
}
