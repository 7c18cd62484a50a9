/*
 * Exposes a property of the current user as a session-scoped environment variable. The constructor
 * resolves, once, a public getter for a field whose name matches ignoring case. evaluate reads
 * from whichever user SecurityContext returns at call time, through that getter or, when none was
 * found, through the user's custom property lookup by name.
 */
package bingo.security.environment;

import bingo.environment.IEnvironmentVariable;
import bingo.environment.variable.BaseVariable;
import bingo.security.SecurityContext;
import bingo.security.principal.IUser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当前用户属性环境变量实现, 提供" $user:userProperty "形式的环境变量用来获取当前用户对象属性
 * 
 */
public class UserVariable extends BaseVariable {

	private static final Logger log = LoggerFactory.getLogger(UserVariable.class);

	protected String name;
	protected Method getter;

	/**
	 * 使用指定用户对象和属性名创建UserVariable实例
	 * 
	 * @param user
	 *            用户对象
	 * @param name
	 *            属性名
	 */
	public UserVariable(IUser user, String name) {
		this.name = name;
		// The getter is resolved on this user's class. If the current user at evaluate time is of
		// an unrelated class, the invoke fails, is logged, and null is returned.
		this.getter = findGetter(user.getClass(), name);
	}

	/**
	 * 获取环境变量范围
	 * 
	 * @return 环境变量范围
	 */
	public IEnvironmentVariable.Scope getScope() {
		return IEnvironmentVariable.Scope.session;
	}

	/**
	 * 获取环境变量值
	 * 
	 * @return 环境变量值
	 */
	public Object evaluate() {

		IUser user = SecurityContext.getCurrentUser();
		if (user != null) {
			if (getter == null) {
				// 自定义用户属性
				return user.getProperty(name);
			}
			else {
				try {
					return getter.invoke(user);
				}
				catch (Exception e) {
					// A failed invocation is logged and falls through to return null.
					log.error("error invoke getter of field '" + name + "' in user object", e);
				}
			}
		}
		return null;
	}

	/**
	 * 查找与属性名对应字段的getter方法, 布尔字段也查找is方法
	 */
	private static Method findGetter(Class<?> clazz, String name) {
		Field field = getDeclaredField(clazz, name);
		if (field != null) {
			// The field's own name is used, not the requested one. Example: "LOGINID" matches
			// field "loginId", so "getLoginId" is tried, and "isLoginId" is tried only for boolean
			// fields.
			String methodFieldName = Character.toUpperCase(field.getName().charAt(0))
					+ field.getName().substring(1);
			Method method = null;
			Class<?>[] args = new Class[0];
			try {
				// getMethod finds only public methods, inherited ones included.
				method = clazz.getMethod("get" + methodFieldName, args);
			}
			catch (Exception e) {
				// ignore error
			}
			if (method == null && (field.getType() == Boolean.TYPE || field.getType() == Boolean.class)) {
				try {
					method = clazz.getMethod("is" + methodFieldName, args);
				}
				catch (Exception e) {
					// ignore error
				}
			}
			return method;
		}
		else {
			return null;
		}
	}

	/**
	 * 在类及其父类中查找名称匹配(忽略大小写)的非final、非static字段
	 */
	private static Field getDeclaredField(Class<?> clazz, String name) {
		// Subclass fields are checked before superclass fields, and the first match wins.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equalsIgnoreCase(name)
						&& !Modifier.isFinal(field.getModifiers())
						&& !Modifier.isStatic(field.getModifiers())) {
					return field;
				}
			}
		}
		return null;
	}
}
