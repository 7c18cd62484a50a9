package bingo.common.core.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The readable bean properties of a class (public getters, "is" for booleans), looked up by
 * name without regard to case. One instance per class, kept once built.
 */
public class Type {

	private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<Class<?>, Type>();

	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

	private Type(Class<?> clazz) {
		for (Method method : clazz.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length > 0
					|| method.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = method.getName();
			String propertyName = null;
			if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != Void.TYPE) {
				propertyName = name.substring(3);
			} else if (name.startsWith("is") && name.length() > 2
					&& (method.getReturnType() == Boolean.TYPE || method.getReturnType() == Boolean.class)) {
				propertyName = name.substring(2);
			}
			if (propertyName != null) {
				properties.put(propertyName.toLowerCase(), new Property(method));
			}
		}
	}

	public static Type get(Class<?> clazz) {
		Type type = TYPES.get(clazz);
		if (type == null) {
			type = new Type(clazz);
			TYPES.put(clazz, type);
		}
		return type;
	}

	/**
	 * @return the property, or null when the class has none of that name
	 */
	public Property findProperty(String name) {
		return name == null ? null : properties.get(name.toLowerCase());
	}

}
