package bingo.touch.newcore;

/**
 * A page function to call and its arguments, written as JavaScript values. ImplCordova runs it as
 * methodName(param1,param2,…) on the current page.
 */
public class InvokeJsData {
	protected String methodName;
	protected Object[] params = new Object[0];

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}
}
