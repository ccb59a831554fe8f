/*
 * Servlet filter that lets a request reach the rest of the chain only when it passes the check
 * chosen by the authType init parameter. KO and CO accept either a free-access setting or a "sid"
 * cookie whose session role is allowed, while CE needs an HTTP Basic Authorization header that the
 * session wrapper accepts. init stores the servlet context, authType and errorForward. doFilter
 * reads the cookie and header, answers CE requests that lack credentials with a 401 challenge,
 * then calls authenticate and either continues the chain or shows the error page. When os.name is
 * exactly "Linux", the static initializer installs VirtualSessionWrapper as the shared wrapper, so
 * every role and Basic lookup made here goes through it.
 */
package jp.co.beltelio.xcp.webserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor;
import jp.co.beltelio.xcp.sys.Rsc;

public class SessionFilter implements Filter {
    public static final String AUTH_TYPE_KO = "KO";
    public static final String AUTH_TYPE_CE = "CE";
    public static final String AUTH_TYPE_CO = "CO";
    
    /**
     * Name of the cookie whose value doFilter passes to authenticate and on to
     * SessionWrapper.getRole.
     */
    private static final String KEY_SESSION_ID = "sid";
    /**
     * Its length, trailing space included, is how many leading characters getBasicAuth cuts from
     * the Authorization header.
     */
    private static final String PREFIX_AUTH_BASIC = "Basic ";
   
    /**
     * Read once at class load, before the static block creates the logger; it falls back to this
     * class's name when the system property is unset.
     */
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", SessionFilter.class.getName());
    private static Logger logger;
    private ServletContext servletContext;
    /**
     * Null when the authType init parameter is absent, in which case authenticate rejects every
     * request.
     */
    private String authType;
    /**
     * Context-relative path handed to getRequestDispatcher; when it is null or empty,
     * writeDefaultErrorPage is used instead.
     */
    private String errorForward;

    /**
     * Written by writeDefaultErrorPage when no errorForward is configured; its script draws a Back
     * button that calls history.back().
     */
    protected static final String DEFAULT_ERROR_PAGE = "<html>\n" +
			"<head>\n" +
			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>\n" +
			"<title>FAILED</title>\n" +
			"<script language=\"JavaScript1.2\"><!--\n" +
			"var lBk='Back';\n" +
			"function wrBtn() "+
			"{document.write('<table border=\"0\" width=\"100%\" cellspaing=\"10\" cellpadding=\"0\">');\n" +
			"document.writeln('<tr><td align=\"center\"><small><input type=\"button\" value=\"', lBk, '\" "+
			"onClick=\"history.back();\"></small></td></tr></table>');}\n" +
			"//--></script>\n" +
			"</head>\n" +
			"<body bgcolor=\"#D1D8E8\" link=\"blue\" vlink=\"blue\" alink=\"blue\" >\n" +
			"<p align=\"center\">\n" + 
			"Login failed.\n" +
			"<form>\n" +
			"<script language=\"JavaScript1.2\"><!--\n" +
			"wrBtn();\n" +
			"//--></script>\n" +
			"</form>\n" +
			"</body>\n" +
			"</html>\n";
    
    static {
    	// on Linux, use the virtual session wrapper
    	String osname = System.getProperty("os.name");
    	if(osname.equals("Linux")) {
    		VirtualSessionWrapper.useVirtualSessionWrapper();
    	}
    	logger = Logger.getLogger(loggerName);
    }
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    	servletContext = filterConfig.getServletContext();
        authType = filterConfig.getInitParameter("authType");
        errorForward = filterConfig.getInitParameter("errorForward");
        logger.info("init() authType[" + authType + "], errorForward[" + errorForward + "]");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) {
        try {
        	// Null when the request has no "sid" cookie; only the KO and CO checks use it.
        	String sessionId = getCookieValue(request, KEY_SESSION_ID);
        	String basicAuth = getBasicAuth(request);
        	// for CE, execute BasicAuthentication
        	if(AUTH_TYPE_CE.equals(authType) && (basicAuth == null || basicAuth.length() == 0)) {
        	    // Sends 401 with a WWW-Authenticate challenge and skips the chain, so the browser
        	    // can prompt and resend with credentials; a header that is only "Basic " also
        	    // lands here, because getBasicAuth returns null for it.
        	    writeBasicAuthenticate(request, response);
        	    return;
        	}
            // A failed check goes to forwardErrorPage rather than a 401, so KO and CO requests are
            // never asked for Basic credentials.
            if (authenticate(authType, sessionId, basicAuth)) {
                filterChain.doFilter(request, response);
            } else {
                forwardErrorPage(request, response);
            }
        } catch (Exception ex) {
        	// Exceptions from the chain, the forward or the request and response casts are only
        	// logged; none of them reach the container.
        	logger.severe(ex.getMessage());
        }
    }

    /**
     * Maps the context path to a plugin id by dropping the leading slash and turning underscores
     * into dots, so "/jp_co_app" becomes "jp.co.app". Returns true only if that plugin is a
     * WebUIPluginDescriptor with a non-empty web app path for the given authType. A root context
     * path "" makes substring(1) throw, which is caught and yields false; an unknown authType also
     * yields false.
     */
    protected boolean isAvailable(ServletRequest request, String authType) {
    	boolean result = false;
    	try {
    		String pluginId = ((HttpServletRequest)request).getContextPath().substring(1).replaceAll("_", "\\.");
    		logger.info("isAvailable() pluginId[" + pluginId + "]");
    		PluginDescriptor plugin = XprFacade.getPlugin(pluginId);
    		if(plugin != null && plugin instanceof WebUIPluginDescriptor) {
    			WebUIPluginDescriptor pdc = (WebUIPluginDescriptor)plugin;
    			String path = null;
    			if(AUTH_TYPE_KO.equals(authType)) {
    				path = pdc.getWebAppPathForAdmin();
    			} else if(AUTH_TYPE_CE.equals(authType)) {
    				path = pdc.getWebAppPathForCe();
    			} else if(AUTH_TYPE_CO.equals(authType)) {
    				path = pdc.getWebAppPathForCo();
    			}
    			if(path != null && path.length() > 0) {
    				result = true;
    			}
    		}
    	} catch (Exception ex) {
    		logger.severe(ex.getMessage());
    	}
    	return result;
    }

    /**
     * Returns true if the request may pass for the given authType; a null, empty or unrecognized
     * authType is rejected before any lookup.
     */
    protected boolean authenticate(String authType, String sessionId, String basicAuth) {
    	if (authType == null || authType.length() == 0) {
    		logger.severe("authenticate:NG! authType is null or empty.");
    		return false;
    	}
    	else if(!AUTH_TYPE_CE.equals(authType) && !AUTH_TYPE_KO.equals(authType) && !AUTH_TYPE_CO.equals(authType)) {
    		logger.severe("authenticate:NG! invalied authType. authType[" + authType + "]");
    		return false;
    	}

        // If getRole throws, role keeps ROLE_NONE and is then compared with the allowed roles like
        // any returned value.
        int role = Session.ROLE_NONE;
        boolean result = false;
        if (AUTH_TYPE_KO.equals(authType)) {
        	// free access
        	if(new Rsc(700, 212).getInt() == 0) {
        		// Reached only when Rsc(700, 212) reads 0; KO free access also needs (700, 215)
        		// and (700, 854) to read 0, whereas the CO branch checks only the first setting.
        		int leBit215 = new Rsc(700, 215).getInt();
        		int leBit854 = new Rsc(700, 854).getInt();
        		if(leBit215 == 0 && leBit854 == 0) {
        			logger.info("authenticate(KO):OK! free access setting.");
        			result = true;
        		}
        	}
        	if(!result) {
	        	// Without a sid there is no role lookup, so result stays false.
	        	if(sessionId == null || sessionId.length() == 0) {
	        		logger.severe("authenticate(KO):NG! sid is null or empty.");
	
	        	} else {
			        try {
			            role = SessionWrapper.getInstance().getRole(sessionId);
			        } catch (Exception e) {
			        	logger.severe(e.getMessage());
			        }
			        // KO admits only ROLE_KO and ROLE_SA.
			        if (role != Session.ROLE_KO && role != Session.ROLE_SA) {
				        logger.severe("authenticate(KO):NG! permission denied. role[" + role + "]");
			        } else {
			        	logger.info("authenticate(KO):OK!");
			        	result = true;
			        }
	        	}
        	}
        } else if (AUTH_TYPE_CE.equals(authType)) {
        	if(basicAuth == null || basicAuth.length() == 0) {
        		logger.severe("authenticate(CE):NG! basicAuth is null or empty.");
			        	
        	} else {
        		int ret = SessionWrapper.getInstance().authenticateBasic(basicAuth);
        		// Only the exact return value 1 counts as success; any other value is a rejection.
        		if(ret == 1) {
        			logger.info("authenticate(CE):OK!");
        			result = true;
        		} else {
        			logger.severe("authenticate(CE):NG! invalied basicAuth.");
        		}
        	}
        } else {
        	// free access
        	if(new Rsc(700, 212).getInt() == 0) {
    			// CO free access depends on Rsc(700, 212) alone.
    			logger.info("authenticate(CO):OK! free access setting.");
    			result = true;
        	}
        	if(!result) {
	        	if(sessionId == null || sessionId.length() == 0) {
	        		logger.severe("authenticate(CO):NG! sid is null or empty.");
	        	}
	        	else {
			        try {
			            role = SessionWrapper.getInstance().getRole(sessionId);
			        } catch (Exception e) {
			        	logger.severe(e.getMessage());
			        }
			        // CO admits a wider set than KO: ROLE_KO, ROLE_CO, ROLE_SA and ROLE_AA.
			        if (role != Session.ROLE_KO && role != Session.ROLE_CO && role != Session.ROLE_SA && role != Session.ROLE_AA) {
				        logger.severe("authenticate(CO):NG! permission denied. role[" + role + "]");
			        } else {
			        	logger.info("authenticate(CO):OK!(Session) role[" + role + "]");
			        	result = true;
			        }
	        	}
        	}
        }
        return result;
    }

    /**
     * Returns the value of the first cookie whose name equals key exactly. It returns null for a
     * null or empty key, for a request without cookies, or when nothing matches, and it skips null
     * array entries.
     */
    protected String getCookieValue(ServletRequest request, String key) {
    	if (key == null || key.length() == 0) {
    		return null;
    	}
        Cookie[] cookies = ((HttpServletRequest)request).getCookies();
        if(cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i] != null && key.equals(cookies[i].getName())) {
                    return cookies[i].getValue();
                }
            }
        }
        return null;
    }

    protected String getBasicAuth(ServletRequest request) {
    	String authorization = ((HttpServletRequest)request).getHeader("Authorization");
    	// Cuts off as many characters as the prefix has, so "Basic abc" gives "abc"; a missing
    	// header, or one no longer than the prefix, gives null.
    	if(authorization != null && authorization.length() > PREFIX_AUTH_BASIC.length()) {
    		return authorization.substring(PREFIX_AUTH_BASIC.length());
    	}
		return null;
	}

    /**
     * The realm is the context path, so each web app gets its own prompt. sendError commits the
     * response, and any failure, such as a response that is already committed, is only logged.
     */
    protected void writeBasicAuthenticate(ServletRequest request, ServletResponse response) {
		try {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            httpResponse.setContentType("text/html");
            httpResponse.setHeader("pragma", "no-cache");
            httpResponse.setHeader("Cache-Control", "no-cache");
            httpResponse.setDateHeader("Last-Modified", 0); 
            httpResponse.setHeader("WWW-Authenticate", "Basic realm=" + httpRequest.getContextPath());
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (Exception ex) {
            logger.severe(ex.getMessage());
		}
	}

	/**
	 * Exceptions from the dispatcher forward propagate to doFilter, where they are logged.
	 */
	protected void forwardErrorPage(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    	if(errorForward != null && errorForward.length() > 0){
    		RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(errorForward);
            requestDispatcher.forward(request, response);
    	} else {
    		writeDefaultErrorPage(response);
    	}
    }

	/**
	 * Writes DEFAULT_ERROR_PAGE with no-cache headers; a failure while writing is only logged.
	 */
	protected void writeDefaultErrorPage(ServletResponse response) {
		try {
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            httpResponse.setContentType("text/html");
            httpResponse.setHeader("pragma", "no-cache");
            httpResponse.setHeader("Cache-Control", "no-cache");
            httpResponse.setDateHeader("Last-Modified", 0); 
            
            PrintWriter writer = response.getWriter();
            writer.write(DEFAULT_ERROR_PAGE);
            writer.flush();
		} catch (Exception ex) {
            logger.severe(ex.getMessage());
		}
	}
}
