/*
 * Reads a bean property by calling its getter reflectively; Type creates the instances and looks
 * them up by name.
 */
package bingo.common.core.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One readable bean property of a class (see Type).
 */
public class Property {

	private final Method getter;

	Property(Method getter) {
		this.getter = getter;
	}

	public Object getValue(Object bean) {
		try {
			return getter.invoke(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so that the getter's own exception becomes the cause.
			throw new IllegalStateException(e.getCause());
		}
	}

}
