/*
 * JSP tag that includes its body only when SecurityContext denies the privilege inherited from
 * IsAllowTag, and skips the body otherwise.
 */
package bingo.security.tag;

import bingo.security.SecurityContext;

import javax.servlet.jsp.JspException;

/**
 * 
 * 类名: IsDenyTag</br>
 */
public class IsDenyTag extends IsAllowTag {
	@Override
	public int doStartTag() throws JspException {
		return (SecurityContext.hasPermission(getPrivilege()) ? SKIP_BODY : EVAL_BODY_INCLUDE);
	}
}
