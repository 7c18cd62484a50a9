/*
 * Reads and writes object members through dot-separated paths by reflection. Each path segment is
 * resolved on the runtime class of the current object as a field or, when it contains a
 * parenthesis, as a method whose arguments are picked by index. The result becomes the object for
 * the next segment. Lookups go through Cache, which climbs the superclass chain via Util.incursive
 * and keeps results in static maps keyed by class, name and parameter types, so a found member is
 * searched for once per class. The set methods resolve every segment but the last this way and
 * then assign a field.
 */
package com.quaviro.sled.reflect;

import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 黑科技
 *
 */
public class Reflector {
	/**
	 * Accepts any non-null class; the step functors below end a walk by returning null, either
	 * once a member is found or after Object.
	 */
	public static Method.Func1<Class<?>, Boolean> judgeNotObjectClass = new Method.Func1<Class<?>, Boolean>() {
		@Override
		public Boolean invoke(Class<?> t1) {
			return t1 != null;
		}
	};

	public static class Cache {
		private static HashMap<Type, HashMap<String, Field>> fieldMap = new HashMap<Type, HashMap<String, Field>>();
		private static HashMap<Type, HashMap<String, HashMap<ClassesMatcher, java.lang.reflect.Method>>> methodMap = new HashMap<Type, HashMap<String, HashMap<ClassesMatcher, java.lang.reflect.Method>>>();
		
		private static HashMap<Type, List<Field>> fieldsMap = new HashMap<Type, List<Field>>();
		private static HashMap<Type, List<java.lang.reflect.Method>> methodsMap = new HashMap<Type, List<java.lang.reflect.Method>>();
		
		/**
		 * A miss stores null under the name, so each later call for it walks the hierarchy again
		 * and throws again; a hit is the nearest declaration, subclass first, already made
		 * accessible.
		 */
		public static Field getField(Class<?> objType, String fieldName) throws NoSuchFieldException {
			Field field = null;
			HashMap<String, Field> hMap = fieldMap.get(objType);
			if(hMap == null) {
				hMap = new HashMap<String, Field>();
				fieldMap.put(objType, hMap);
			}
			field = hMap.get(fieldName);
			if(field == null) {
				ErgodicSuperField ergodicSuperField = new ErgodicSuperField(fieldName);
				Util.incursive(objType, judgeNotObjectClass, ergodicSuperField);
				field = ergodicSuperField.field;
				hMap.put(fieldName, field);
			}
			if(field == null) {
				throw new NoSuchFieldException();
			} else {
				return field;
			}
		}
		
		/**
		 * getDeclaredMethod needs exact parameter types, so int.class and Integer.class are
		 * different keys and do not match each other; a miss returns null instead of throwing.
		 */
		public static java.lang.reflect.Method getMethod(Class<?> objType, String methodName, ClassesMatcher classesMatcher) {
			java.lang.reflect.Method method = null;
			HashMap<String, HashMap<ClassesMatcher, java.lang.reflect.Method>> h1 = methodMap.get(objType);
			if(h1 == null) {
				h1 = new HashMap<String, HashMap<ClassesMatcher, java.lang.reflect.Method>>();
				methodMap.put(objType, h1);
			}
			HashMap<ClassesMatcher, java.lang.reflect.Method> h2 = h1.get(methodName);
			if(h2 == null) {
				h2 = new HashMap<ClassesMatcher, java.lang.reflect.Method>();
				h1.put(methodName, h2);
			}
			method = h2.get(classesMatcher);
			if(method == null) {
				ErgodicSuperMethod ergodicSuperMethod = new ErgodicSuperMethod(methodName, classesMatcher.classes);
				Util.incursive(objType, judgeNotObjectClass, ergodicSuperMethod);
				method = ergodicSuperMethod.method;
				h2.put(classesMatcher, method);
			}
			return method;
		}
		
		/**
		 * Collects the declared fields of the class and of every superclass, private and static
		 * ones included, subclass first; the cached list instance itself is returned, so callers
		 * that change it change the cache.
		 */
		public static List<Field> getFieldList(Class<?> objType){
			List<Field> fieldList = fieldsMap.get(objType);
			if(fieldList == null) {
				fieldList = new ArrayList<Field>();
				final List<Field> tmpFieldList = fieldList;
				Util.incursive(objType, judgeNotObjectClass, new Method.Func1<Class<?>, Class<?>>(){
					@Override
					public Class<?> invoke(Class<?> t1) {
						Field[] fields = t1.getDeclaredFields();
						for(int i = 0; i < fields.length; i++) {
							tmpFieldList.add(fields[i]);
						}
						return t1.getSuperclass();
					}
				});
				fieldsMap.put(objType, fieldList);
			}
			return fieldList;
		}
		
		/**
		 * Works like getFieldList but for methods, so an overridden method appears once for each
		 * class that declares it.
		 */
		public static List<java.lang.reflect.Method> getMethodList(Class<?> objType){
			List<java.lang.reflect.Method> methodList = methodsMap.get(objType);
			if(methodList == null) {
				methodList = new ArrayList<java.lang.reflect.Method>();
				final List<java.lang.reflect.Method> tmpMethodList = methodList;
				Util.incursive(objType, judgeNotObjectClass, new Method.Func1<Class<?>, Class<?>>(){
					@Override
					public Class<?> invoke(Class<?> t1) {
						java.lang.reflect.Method[] methods = t1.getDeclaredMethods();
						for(int i = 0; i < methods.length; i++) {
							tmpMethodList.add(methods[i]);
						}
						return t1.getSuperclass();
					}
				});
				methodsMap.put(objType, methodList);
			}
			return methodList;
		}
		
		public static class ErgodicSuperField implements Method.Func1<Class<?>, Class<?>> {
			public String name = null;
			public Field field = null;
			public ErgodicSuperField(String name) {
				this.name = name;
			}
			@Override
			public Class<?> invoke(Class<?> t1) {
				// Returning null ends the walk once the field is found; a miss returns the
				// superclass so the next class is tried.
				try {
					field = t1.getDeclaredField(name);
					field.setAccessible(true);
					return null;
				} catch (NoSuchFieldException e) {
					return t1.getSuperclass();
				}
			}
		}
		public static class ErgodicSuperMethod implements Method.Func1<Class<?>, Class<?>> {
			public String name = null;
			public Class<?>[] methodClasses = null;
			public java.lang.reflect.Method method = null;
			public ErgodicSuperMethod(String name, Class<?>[] methodClasses) {
				this.name = name;
				this.methodClasses = methodClasses;
			}
			@Override
			public Class<?> invoke(Class<?> t1) {
				try {
					method = t1.getDeclaredMethod(name, methodClasses);
					method.setAccessible(true);
					return null;
				} catch (SecurityException e) {
					return t1.getSuperclass();
				} catch (NoSuchMethodException e){
					return t1.getSuperclass();
				}
			}
		}
	}
	
	/**
	 * 按路径获取属性值或方法返回值
	 * @param obj 目标对象
	 * @param path 以点分隔的路径，例：uidao.usermodel.relname
	 * @return 获取到的值，失败时返回null
	 */
	public static Object get(Object obj, String path) 
	{
		// Only these five checked exceptions are caught. Runtime ones, such as a
		// NullPointerException from a null step, still propagate.
		try {
			return tryGet(obj, path);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object tryGet(Object obj, String path) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, NoSuchMethodException {
		return tryGet(obj, path, null, null);
	}
	
	/**
	 * 方法参数在路径中写作 {下标}，例：uidao.getUserModel({0}, {1}).relname，
	 * 下标指向values与classes中的对应项
	 */
	public static Object tryGet(Object obj, String path, Object[] values, Class<?>[] classes) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, NoSuchMethodException {
		// The pattern matches only the digits inside each pair of braces, so "{12}" yields 12.
		Pattern p = Pattern.compile("(?<=\\{)\\d+(?=\\})");
		for(String sname : path.split("\\.")) {
			// The runtime class is used, so members declared only on a subclass of the declared
			// type are still found.
			Class<?> objType = obj.getClass();
			String name = sname;
			int iM = sname.indexOf('(');
			if(iM == -1) { //如果是属性Field
				Field field = Cache.getField(objType, name);
				obj = field.get(obj);
			} else { //如果是方法Method
				name = sname.substring(0, iM);
				
				List<Object> methodValueList = new ArrayList<Object>();
				List<Class<?>> methodClassList = new ArrayList<Class<?>>();
				
				Matcher m = p.matcher(sname);
				// Arguments follow the order of the placeholders, not their numbers: "m({1},{0})"
				// passes values[1] first. An index past either array throws
				// ArrayIndexOutOfBoundsException, and "m()" calls the no-argument method.
				while(m.find()) {
					int index = Integer.parseInt(m.group());
					methodValueList.add(values[index]);
					methodClassList.add(classes[index]);
				}
				int iParamsCount = methodValueList.size();
				Class<?>[] methodClasses = new Class[iParamsCount];
				methodClassList.toArray(methodClasses);
				java.lang.reflect.Method method = Cache.getMethod(objType, name, new ClassesMatcher(methodClasses));
				// getMethod reports a miss as null, so it is turned into the checked exception
				// here.
				if(method == null) throw new NoSuchMethodException(name);
				obj = method.invoke(obj, methodValueList.toArray());
			}
		}
		return obj;
	}
	
	public static void set(Object targetObject, Object setObject, String path) {
		try{
			// Splits at the last dot. For example, "a.b" reads a and then sets field b on
			// the result.
			int lastIndex = path.lastIndexOf("."); 
			if(lastIndex != -1){
				targetObject = get(targetObject, path.substring(0, lastIndex));
				path = path.substring(lastIndex + 1);
			}
			// With no dot the whole path is a field name on targetObject itself; any failure,
			// including a null result from get, is only printed because Throwable is caught.
			Field field = Cache.getField(targetObject.getClass(), path);
			field.set(targetObject, setObject);
        } catch (Throwable e) {
        	e.printStackTrace();
        }
	}
	/**
	 * Unlike the other set, this one uses tryGet so path segments can call methods with arguments,
	 * and it lets the checked exceptions through.
	 */
	public static void set(Object targetObject, Object setObject, String path, Object[] values, Class<?>[] classes) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InvocationTargetException {
		int lastIndex = path.lastIndexOf(".");
		if(lastIndex != -1){
			targetObject = tryGet(targetObject, path.substring(0, lastIndex), values, classes);
			path = path.substring(lastIndex + 1);
		}
		Field field = Cache.getField(targetObject.getClass(), path);
		field.set(targetObject, setObject);
	}
	
	/**
	 * Matches by fully qualified name against the class itself, all its interfaces and their
	 * superinterfaces, then the superclass chain; for ArrayList and "java.util.Collection" it
	 * finds Collection through List. A class's own name also matches, so a true result does not
	 * mean the name is an interface.
	 */
	public static boolean isInterface(Class<?> c, String szInterface) {
		if (c.getName().equals(szInterface)) {
			return true;
		}
		Class<?>[] face = c.getInterfaces();
		for (int i = 0, j = face.length; i < j; i++) {
			if (isInterface(face[i], szInterface)) {
				return true;
			}
		}
		if (c.getSuperclass() != null) {
			return isInterface(c.getSuperclass(), szInterface);
		}
		return false;

	}
}
