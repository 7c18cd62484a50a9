package bingo.oauth.client.filter;

import bingo.oauth.client.OAuth2ClientContext;
import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.exception.UserRedirectRequiredException;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Establishes the OAuth 2 context for each request it filters, and sends the browser to the
 * authorization server when a token provider asks for it (UserRedirectRequiredException).
 */
public class OAuth2ClientContextFilter implements Filter {

	/**
	 * Where an Ajax request returns after authorization (relative to the web application).
	 */
	public static final String ajaxCallBackUrl = "/servlet/ajaxcallback";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		OAuth2ClientContextHolder.setContext(new OAuth2ClientContext<Credential>(request, response));
		try {
			chain.doFilter(request, response);
		} catch (UserRedirectRequiredException e) {
			response.sendRedirect(e.getRedirectUri());
		} catch (ServletException e) {
			if (!(e.getRootCause() instanceof UserRedirectRequiredException)) {
				throw e;
			}
			response.sendRedirect(((UserRedirectRequiredException) e.getRootCause()).getRedirectUri());
		} finally {
			OAuth2ClientContextHolder.setContext(null);
		}
	}

	@Override
	public void destroy() {
	}

}
