/*
 * Lets an unauthenticated request through only when its validated path is one that may be opened
 * without login, and otherwise redirects it to the authorization error page. Paths under
 * "/ui/modules/cm_" need the global non-login flag on and a module, looked up by the path segment
 * after "/ui/modules", that is active, not a draft and has the "nonlogin" feature. Paths under
 * "/ui/solutions" depend only on non-login support for "solution". Any other path, including a
 * null one, is redirected.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class NonLoginFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(NonLoginFilter.class.getName());

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {

		try {
			// The request must be a SecurityRequestWrapper. Any exception in this block, including
			// a failed cast, is logged and passed on to the container as a ServletException; the
			// chain's own IOException or ServletException passes on unwrapped.
			String urlPath = ((SecurityRequestWrapper) req).getValidatedRequestPath();
			// Starts as denied, so every branch that finds nothing to allow ends in the redirect
			// below.
			Boolean isNonLoginAllowed = false;
			if (urlPath != null && urlPath.startsWith("/ui/modules/cm_")) {
				// With the global flag off, no module is looked up at all.
				if (!FeatureConfigurator.IS_CM_NONLOGIN_ENABLED) {
					isNonLoginAllowed = false;
				} else {
					// For "/ui/modules/cm_assets/list" the prefix removal gives "/cm_assets/list"
					// and the split gives ["", "cm_assets", "list"], so the name is at index 1
					// because of the leading empty token.
					String[] tokens = StringUtils.replace(urlPath, "/ui/modules", "").split("/");
					String entityName = tokens.length > 1 ? tokens[1] : null;
					// The helpdesk id from the thread-local is stored as the current portal before
					// the lookup below runs.
					Long portalId = MDHThreadLocal.getHelpdesk();
					if (portalId != null) {
						APIContext.storeCurrentPortal(String.valueOf(portalId));
					}

					// An unknown name leaves the module null, so the request stays denied.
					SDModule module = SDModuleUtil.getModuleDetailByApiPluralName(entityName);
					if (module != null) {
						isNonLoginAllowed = module.isActive() && !module.isDraft() && module.isFeatureEnabled("nonlogin");
					}
				}
			} else if (urlPath != null && urlPath.startsWith("/ui/solutions")) {
				isNonLoginAllowed = NonLoginAPIUtil.isNonLoginSupported("solution");
			}
			if (!isNonLoginAllowed) {
				// The cast assumes an HTTP response.
				HttpServletResponse httpResponse =  (HttpServletResponse)res;
				httpResponse.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege");
			} else {
				// Only allowed requests reach the rest of the chain.
				fc.doFilter(req, res);
			}
		} catch (IOException | ServletException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occurred ", e);
			throw new ServletException(e);
		}
	}
}
