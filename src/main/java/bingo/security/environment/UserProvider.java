package bingo.security.environment;

import bingo.environment.IEnvironmentContainer;
import bingo.environment.IEnvironmentProvider;
import bingo.environment.IEnvironmentVariable;
import bingo.environment.config.ProviderConfig;
import bingo.security.SecurityContext;
import bingo.security.principal.IUser;

/**
 * 当前用户环境变量提供器
 * 
 */
public class UserProvider implements IEnvironmentProvider {

	protected String prefix;

	/**
	 * 配置提供器实例
	 * 
	 * @param container
	 *            环境变量容器
	 * @param config
	 *            配置
	 * @return 配置成功返回true, 否则返回false
	 */
	public boolean configure(IEnvironmentContainer container, ProviderConfig config) {
		return true;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * 根据名称获取环境变量
	 * 
	 * @param name
	 *            环境变量名称
	 * 
	 * @return 环境变量对象, 如果找不到返回null
	 */
	public IEnvironmentVariable getVariable(String name) {

		UserVariable variable = null;
		if (name != null) {
			name = name.trim();
			if (!"".equals(name)) {
				IUser user = null;
				try {
					user = SecurityContext.getCurrentUser();
				}
				catch (RuntimeException e) {
					return variable;
				}
				if (user != null) {
					variable = new UserVariable(user, name);
				}
			}
		}
		return variable;
	}
}
