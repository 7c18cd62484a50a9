package bingo.security.tag;

import bingo.security.SecurityContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag that shows its body only when the current user has the permission named by its
 * "privilege" attribute.
 */
public class IsAllowTag extends TagSupport {

	private static final long serialVersionUID = 2206435337478215071L;

	private String privilege;

	@Override
	public int doStartTag() throws JspException {
		return (SecurityContext.hasPermission(getPrivilege()) ? EVAL_BODY_INCLUDE : SKIP_BODY);
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

}
