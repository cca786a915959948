/*
 * Reads fields and calls public no-argument methods by name, returning null instead of throwing
 * when lookup or access fails; field lookup climbs the superclass chain.
 */
package com.syveza.ajaxswing.v4.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

		/**
		 * Forces access to the nearest matching field, so private fields can be read too.
		 */
		public static Object getField(Object targetObject, String fieldName) {
			Object value;
			try {
				Field f = getFieldForHierarchy(targetObject.getClass(), fieldName); 
				if (f==null)
					return null;
				f.setAccessible(true);
				value = f.get(targetObject);
				if (value==null) {
					return null;
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				return null;
			}
			return value;
			}
		
		/**
		 * getMethod finds only public methods, inherited ones included, taking no parameters.
		 */
		public static Object invokeMethod(Object targetObject, String methodName) {
			Object value;
			try {
				Method m = targetObject.getClass().getMethod(methodName); 
				if (m==null)
					return null;
				m.setAccessible(true);
				value = m.invoke(targetObject);
				if (value==null) {
					return null;
				}
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
				return null;
			}
			return value;
			}

		
		/**
		 * Searches declared fields of any visibility from c upward, stopping at Object, so a
		 * subclass field hides a same-named parent field.
		 */
		static Field getFieldForHierarchy(Class<?> c, String name) {
			Field field = null;
			try {
				field = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				if (c!=Object.class) {
					Class<?> superclass = c.getSuperclass();
					if (superclass != null) {
						field=getFieldForHierarchy(superclass, name);
					}
				}
			}
			return field;
		}
}
