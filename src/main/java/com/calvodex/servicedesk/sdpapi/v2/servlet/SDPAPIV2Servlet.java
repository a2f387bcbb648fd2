/*
 * Serves a version 2 REST API over GET, PUT, POST and DELETE, and hands some requests to the v3
 * entity framework instead. Each HTTP method maps to an operation string, and doOperation first
 * applies the MSP/SCP access rules and then routes the request. Requests with the v3 Accept
 * header, attachment URLs under a parent, and URLs the v2 parser rejects go to handleCall, which
 * builds an APIRequest, checks ETags and runs the entity's APIHandler. All other requests are
 * parsed token by token into an SDPAPIForm, authenticated, version-checked, loaded with input and
 * run by the form's module executor, and writeOutputInResponse then renders the form's output.
 * Steps share state through the form, the APIRequest and thread-local context.
 */
package com.calvodex.servicedesk.sdpapi.v2.servlet;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIListUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIV2Servlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());
	/**
	 * Maps the operation strings passed by the doXxx methods to v3 operations; the keys must match
	 * those strings exactly, so "GET" is upper case while the other three are lower case.
	 */
	private static final HashMap<String, EntityOperation> OPERATIONMAP = new HashMap<>();
	
	static {
		OPERATIONMAP.put("GET", EntityOperation.GET);
		OPERATIONMAP.put("add", EntityOperation.ADD);
		OPERATIONMAP.put("update", EntityOperation.UPDATE);
		OPERATIONMAP.put("delete", EntityOperation.DELETE);
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
		// The string "GET" also becomes the form's operation name, which the v2 parser compares
		// against to switch to "GET_ALL".
		doOperation(request, response, "GET");
		}
		catch(Exception e) {
			// Any exception that escapes doOperation is logged here and rethrown as a
			// ServletException, so the container handles it; errors that doOperation catches
			// itself never reach this point.
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ServletException(e);
			
		}
	}
	
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
		// PUT is treated as an update and POST as an add below; the mapping is fixed in these four
		// methods and OPERATIONMAP.
		doOperation(request, response, "update");
		}	
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ServletException(e);
			
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
		doOperation(request, response, "add");
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ServletException(e);
			
		}
	}
	
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
		doOperation(request, response, "delete");
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ServletException(e);
			
		}
	}
	
	/**
	 * The form is created before the access checks so that every later v2 step works on the same
	 * instance; the second constructor argument is passed through unchanged.
	 */
	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation) throws Exception {
		SDPAPIForm apiForm = new SDPAPIForm(operation, 2);

		try{
		if(ServiceDeskUtil.isMSPOrSCP()) {
			request.getAttribute("SDPMSP_V3_AUTH_MODE");
			// A session carrying the JSESSIONIDSSO attribute skips the restriction check.
			// Otherwise a false result means handleAPIRequestForMSPOrSCP has already written a
			// 401, so this method must return without writing anything more.
			if(request.getSession().getAttribute("JSESSIONIDSSO") == null && !handleAPIRequestForMSPOrSCP(request, response)) {
				return;
			}
			// Under the "/sd" context only paths under "/portal_solutions" are served; a null path
			// info is refused too, because it cannot start with that prefix.
			if("/sd".equals(request.getContextPath())) {
				String path = request.getPathInfo();
				if(path == null || !path.startsWith("/portal_solutions")) {
					 String errorMsg = "V3API restricted for Path: "+path;
		              logger.info(errorMsg);
		              SDPAPIUtil.writeFailureResponse(response, 401, errorMsg, null);
					return;
				}
			}
		}
		}catch(Exception ex) {
			// Any failure while deciding access is answered with a 401, so a broken check refuses
			// the request rather than letting it through.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			SDPAPIUtil.writeFailureResponse(response, 401, "Exception while trying to validate whether the API request is allowed", null);// No I18N
			return;
		}
		
		String acceptHeader = request.getHeader("Accept");
		// A client asking for the v3 media type, either by suffix or by the exact sdp v3 type,
		// skips v2 URL parsing and goes straight to handleCall; the thread-local flag tells later
		// code that the new Accept header was used.
		if(acceptHeader !=null &&(acceptHeader.endsWith("vnd.calvodex.v3+json") || acceptHeader.equals("application/vnd.calvodex.sdp.v3+json"))){
			MDHThreadLocal.setAdditionalInfo("NEW_ACCEPT_HEADER",true);
			handleCall(request, response,OPERATIONMAP.get(operation));
			return;
		}
		
		apiForm.setHttpRequest(request);
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
		
		// A URL made of the single token "activities" is answered through the bridge object and
		// never reaches the v2 form pipeline. Outside a service desk build it returns with nothing
		// written by this servlet.
		if(urlTokenList.size() == 1 && urlTokenList.contains("activities")){
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				try{
					// The web-client flag, which is true when no technician key or auth token is
					// present, is passed to the bridge; an absent input_data parameter becomes a
					// null JSON object rather than an error.
					Boolean isRequestFromClient = isRequestFromWebClient(request);
					String inputString = request.getParameter("input_data");
					JSONObject inputJson = (inputString == null) ? null : new JSONObject(inputString);
					ListResponse listResponse = sdpBridge.getActivityList(inputJson, isRequestFromClient);
					APIResult result = new APIResult(listResponse);
					sendResponse(request, response, result, OPERATIONMAP.get(operation));
				}catch(Exception apiException){
					logger.log(Level.SEVERE, apiException.getMessage(), apiException);
					EntityMessages messages = new EntityMessages();
					messages.addFailure(apiException);
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("activities");
					er.addMessages(messages);
					APIResult result = new APIResult(er);
					sendResponse(request, response, result, OPERATIONMAP.get(operation));
				}
			}
			return;
		}
		try {
			loadURLInputsToForm(request, apiForm);
			// A notification whose grandparent is "releases" counts as a release notification.
			boolean isReleaseNotification = "notifications".equals(apiForm.getParentEntity()) && "releases".equals(apiForm.getGrandParent());
			// Attachments under any parent go to the v3 handler, except attachments of
			// notifications; release notifications are the one notification case that still goes
			// to v3.
			if ("attachments".equals(apiForm.getEntity()) && apiForm.getParentEntity() != null && (!apiForm.getParentEntity().equals("notifications") || isReleaseNotification)) {
				handleCall(request, response, OPERATIONMAP.get(operation)); return;
			}
		} catch (Exception ex) {
			handleCall(request, response, OPERATIONMAP.get(operation)); return;
		}

		// The order matters: the user must be authenticated before the client version is checked,
		// input is read only after both pass, and the module executor runs last on the fully
		// loaded form.
		try {
			invokeUserAuthentication(request, response, apiForm);
			checkMCVersionCompatibility(request, response, apiForm);
			loadInputDataFromRequest(request, response, apiForm);
			invokeModuleExecutor(request, response, apiForm);
		} catch (Exception apiException) {
			logger.log(Level.INFO, "Exception while processing api request. Message ---> ", apiException);
			// The exception is recorded on the form instead of being written directly, so
			// writeOutputInResponse below renders both success and failure.
			MessageUtil.getInstance().handleServiceDeskException(apiForm, apiException);
		}
		
		writeOutputInResponse(request, response, apiForm);
		
	}
	/**
	 * Returns true if the request may continue and false after writing a 401 itself. Allow rules
	 * are tried in order and the first match wins: Deluge GETs, SCP mobile clients, restriction
	 * switched off in config, localhost when allowed in config, and finally the per-path allow
	 * list.
	 */
	private boolean handleAPIRequestForMSPOrSCP(HttpServletRequest request, HttpServletResponse response) {
		 try {
			 	String requestFrom = request.getHeader("APICLIENT");
			 	String method = request.getMethod();
	            // The client identity comes from the APICLIENT header, with the requestFrom header
	            // used only when APICLIENT is absent.
	            if (requestFrom == null) { 
	                requestFrom = request.getHeader("requestFrom");
	            }
	            
	         // allow GET requests coming from Deluge scripts in MSP and SCP
                if((ServiceDeskUtil.isMSPOrSCP() && "sdp_deluge".equals(requestFrom) && "get".equalsIgnoreCase(method))){
                	return true;
                }
                
                	
              //allow if request is from SDPMobileNative
              if (ServiceDeskUtil.isSCPLicense() && ("sdpmobilenative".equalsIgnoreCase(requestFrom) || "sdp_mobile".equalsIgnoreCase(requestFrom))) { //No I18N
            	  return true;
              }
              
              String restrictAPIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictUnsecureAPI", "APIV3"); //NO I18N
              // Any config value other than the exact string "true", including a missing one,
              // turns the restriction off and allows the request.
              if (!"true".equals(restrictAPIs)) {                      //NO I18N
                  return true;
              }

              String allowCallFromLocalHost = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowLocalHostAPIAccess", "API"); //NO I18N
              if ("true".equals(allowCallFromLocalHost)) {                      //NO I18N
                  if (SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request)) {
                      return true;
                  }
              }

              // The path checked against the allow list is the servlet path followed by the path
              // info; if the path info is null the string "null" is appended.
              String path = request.getServletPath();
              path += request.getPathInfo();
              if (SDPAPIAuthenticationUtil.getInstance().isAllowedAPI(path, method, true, requestFrom)) {
                  return true;
              }

              String errorMsg = "V3API restricted for Path:" + path + " Method:" + method; //No I18N
              logger.info(errorMsg);
              SDPAPIUtil.writeFailureResponse(response, 401, errorMsg, null);
              return false;

          } catch (Exception e) {
              SDPAPIUtil.writeFailureResponse(response, 401, "Exception while trying to validate whether the API request is allowed", null);// No I18N
              return false;
          }
	}
	
	/**
	 * Runs one request through the v3 entity framework. It stores Accept and portal context,
	 * validates setup, builds the APIRequest, answers 304 for a still-valid ETag, calls the
	 * entity's handler, strips internal fields and sends the result. Every error becomes a failure
	 * response, and the finally block always clears the thread-local state.
	 */
	private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws ServletException, IOException{

		long startTime = System.currentTimeMillis();

		APIContext.storeAcceptsHeaderInfo(request);

		// When the thread-local helpdesk cannot be read, the portal falls back to "fw_default" so
		// the context is always set.
		String portal = "";
        try {
            portal = MDHThreadLocal.getHelpdesk().toString();
        }
        catch(Exception th) {
            portal = "fw_default";
        }
		APIContext.storeCurrentPortal(portal);

		// Each entry except "start" holds milliseconds elapsed since startTime, so the values are
		// cumulative; for example init 3 and got entityObj 15 mean 12 ms were spent between those
		// two points.
		HashMap<String, Long> time = new HashMap<String, Long>();
		time.put("start",startTime);
		
		
		try {
			if(!Entity.isInitialized()) {
				logger.log(Level.WARNING, "Entity is not initialized");
				throw new SDPAPIException(12000);
			}

			// The request must be a SecurityRequestWrapper carrying a URL rule. A rule whose path
			// ends in the generic token pattern means no specific rule exists for this entity, and
			// the request is refused with 4007.
			ActionRule rule = ((SecurityRequestWrapper)request).getURLActionRule();
			if(rule.getPath().endsWith("/[a-z0-9_/]+")) {
				logger.severe("URL Rule for the given path is not configured");
				throw new SDPAPIException(4007);
			}
			
			time.put("init",System.currentTimeMillis()-startTime);

			APIRequest apiRequest = APIRequest.getInstance(request, response, operation);
			
			boolean fromWebClient = isRequestFromWebClient(request);
			
			setRequestSource(request , apiRequest);
			apiRequest.setTransientValue("fromWebClient", fromWebClient);
			apiRequest.setTransientValue("fromMobileClient", isRequestFromMobileClient(request));
			apiRequest.setTransientValue("Referer", request.getHeader("Referer"));
			apiRequest.setTransientValue("Apiclient", request.getHeader("Apiclient"));
			apiRequest.setTransientValue("from", request.getHeader("from"));
			apiRequest.setTransientValue("from_custom_function", "customfunction".equalsIgnoreCase(request.getHeader("functionType")));
			apiRequest.setTransientValue("accept", request.getHeader("Accept"));
			// Only GETs of media under a parent whose module has a media cache config keep the
			// If-Modified-Since header for later use.
			if(apiRequest.entity.getName().equals("media") && apiRequest.operation == EntityOperation.GET && apiRequest.navigationInfo.getParentId() != null && MediaCacheConfig.MODULE_VS_CONFIG.get(apiRequest.navigationInfo.getParentEntity().getName()) != null) {
				apiRequest.setTransientValue("If-Modified-Since", request.getHeader("If-Modified-Since"));
			}
			
			
			SDResourceBundle bnd= new SDResourceBundle(request);   
			MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);  
			
			boolean testMode = SecurityFilterProperties.getInstance(request).isTestMode();  
			MDHThreadLocal.setAdditionalInfo("TEST_MODE", testMode); 
			if(apiRequest.entity == null) {
				throw new SDPAPIException(4007);
			}
			// Callback functions may read Admin or mdh group entities but may not add, update or
			// delete them; such writes fail with 4002.
			if ("callbackfunction".equalsIgnoreCase(request.getHeader("functionType"))
					&& (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation))
					&& ("Admin".equalsIgnoreCase(apiRequest.entity.getGroup()) || "mdh".equalsIgnoreCase(apiRequest.entity.getGroup()))) {
				throw new SDPAPIException(4002);
			}

			// A convenience operation is ETag-checked under its own name; otherwise only a GET of
			// a single entity (entityId set) is checked. For example, a list GET with no id never
			// returns 304 here.
			boolean validETag = false;
			String incomingETag = request.getHeader("If-None-Match");
			if(apiRequest.convenienceOperationName != null) {
				validETag = ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, apiRequest.convenienceOperationName, incomingETag); 
			}else if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entityId != null ){
				validETag = ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, incomingETag);
			}

			if(validETag) {
				// A matching If-None-Match short-circuits the handler and sends an empty 304
				// response.
				writeResponse(response, null, "application/json", 304, null);
				return;
			}

			if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entity.isDynamicEntity()){
				boolean isEnabled = CMApiBackwardCompatibilityUtil.handleBackwardCompatibilityFromUI(APIContext.getURIContext(), request);
				logger.log(Level.INFO, "Backward compatibility enabled {0} for entity get operation: {1}", new Object[]{isEnabled, apiRequest.entity});
			}


			time.put("got entityObj",System.currentTimeMillis()-startTime);
			APIHandler handler = apiRequest.getAPIHandler();
			time.put("getting handler",System.currentTimeMillis()-startTime);
			handler.handleAPICall(apiRequest);
			time.put("getting response obj",System.currentTimeMillis()-startTime);

			// Internal fields are removed from plain operation results. A convenience operation
			// keeps them, except "metrics" on a dynamic entity when CM backward compatibility has
			// been flagged on the thread.
			if((apiRequest.convenienceOperationName==null || apiRequest.convenienceOperationName.trim().isEmpty())&&apiRequest.result!=null) {
				apiRequest.result.removeInternalFields(apiRequest.entity);
			}else if(Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("isCMBackwardCompatibilityEnabled"))
					&& apiRequest.entity.isDynamicEntity()
					&& (apiRequest.convenienceOperationName != null && "metrics".equals(apiRequest.convenienceOperationName))){
				apiRequest.result.removeInternalFields(apiRequest.entity);
				
			}
			
			// The original operation, not the APIRequest's, decides the final status code and JSON
			// shape.
			sendResponse(request,response, apiRequest.result, operation);
			
		}catch(SDPAPIException sdpException){
			exceptionHandling(request,response,operation,sdpException);
			return;
		}catch(Exception exception){
			logger.log(Level.SEVERE, exception.getMessage(), exception);
			exceptionHandling(request,response,operation,exception);
			return;
		}
		finally {
			time.put("after writing response",System.currentTimeMillis()-startTime);
			// Cleanup happens on every exit, including the early 304 return, so request context
			// and the backward-compatibility flag never leak into the next request served by this
			// thread.
			APIContext.clearThreadLocal();
			logger.info("time taken:"+time.toString());
			MDHThreadLocal.removeAdditionalInfo("isCMBackwardCompatibilityEnabled");
		}
		
	}

	/**
	 * The source is chosen in priority order: web client first, then the mobile-native
	 * thread-local flag, then external. The raw APICLIENT header is stored as well, whatever the
	 * source.
	 */
	private void setRequestSource(HttpServletRequest request,APIRequest apiRequest) {
		if(isRequestFromWebClient(request)){
			apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
		} else if (MDHThreadLocal.isRequestFromSDPMobileNative()) {
			apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
		} else {
			apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
		}
		apiRequest.requestPolicy.apiClient = request.getHeader("APICLIENT");
	}

	/**
	 * Wraps a single exception as a failure message on a response with no entity name and sends it
	 * through sendResponse, so the status code comes from the failure itself.
	 */
	private void exceptionHandling(HttpServletRequest request, HttpServletResponse response,EntityOperation operation, Exception exception) {
		EntityMessages messages = new EntityMessages();
		messages.addFailure(exception);
		EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(null);
		entityOrRelationshipResponse.addMessages(messages);
		APIResult apiResult = new APIResult(entityOrRelationshipResponse);
		sendResponse(request, response, apiResult, operation);
	}

	/**
	 * A request counts as coming from the web client when it has no TECHNICIAN_KEY or AUTHTOKEN in
	 * either headers or parameters, or when functionType is customfunction. For example, an
	 * AUTHTOKEN header with no functionType gives false.
	 */
	private boolean isRequestFromWebClient(HttpServletRequest req) {
		String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
		if(techKey == null){
			techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
		}
		if("customfunction".equalsIgnoreCase(req.getHeader("functionType"))){ //No I18N
			return true;
		}
		return techKey == null ;
	}

	private boolean isRequestFromMobileClient(HttpServletRequest req) {
		// Both header values are matched case-sensitively here, unlike the case-insensitive match
		// in loadURLInputsToForm.
		return (( req.getHeader("APICLIENT") != null &&  req.getHeader("APICLIENT").equals("sdp_mobile")) || (req.getHeader("requestFrom") != null &&  req.getHeader("requestFrom").equals("sdpmobilenative")));
	}
	
	private void invokeUserAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		
		// Non-login entities may be authorized by their module executor; if that check returns
		// false, the request falls through to normal authentication rather than being refused.
		if(apiForm.isNonLoginEntity()) {
			Boolean isAuthenticated = apiForm.getModuleExecutor().hasNonloginAuthorization(apiForm);
			if(isAuthenticated) {
				logger.log(Level.FINE, "Api request passed through the non login-authentication");
				return;
			}
		}
		
		SDPAPIAuthenticationUtil.getInstance().invokeApiAuthentication(request, response, apiForm, "json");
		logger.log(Level.FINE, "Api request passed through the authentication");
	}
	
	/**
	 * Fills the form from the URL: the ids parameter, the mobile-client flag, entity, id, parent
	 * and grandparent tokens, and the GET versus GET_ALL choice, then asks the chosen module
	 * executor to accept the path.
	 */
	private void loadURLInputsToForm(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		apiForm.setEntityIDs(request.getParameter("ids"));
		String apiClient = request.getHeader("APICLIENT");
		if (apiClient == null) {
			apiClient = request.getHeader("requestFrom");
		}
		if ("sdp_mobile".equalsIgnoreCase(apiClient) || "sdpmobilenative".equalsIgnoreCase(apiClient)) {
			apiForm.setMobileClient(Boolean.TRUE);
		}
		loadURLTokensToForm(request, apiForm);
		
		// A GET with neither a single id nor an ids list is a list request; this catches cases the
		// token parser left as GET.
		if("GET".equals(apiForm.getOperationName()) && apiForm.getEntityID() == null && apiForm.getEntityIDs().size() == 0) {
			
			apiForm.setOperationName("GET_ALL");
		}
		
		if(! apiForm.getModuleExecutor().isValidAPIRequest(request.getPathInfo()) ) {
			throwInvalidURLException();
		}
		
	}
	
	private void loadURLTokensToForm(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
		int urlLength = urlTokenList.size();
		
		// Because && binds tighter than ||, this rejects an empty URL, history under asset loans
		// or bookings, approval levels under changes, and any URL containing checklists or images.
		if(urlLength == 0 || (urlTokenList.contains("asset_loans") || urlTokenList.contains("asset_bookings")) && urlTokenList.contains("history") || 
				urlTokenList.contains("changes") && urlTokenList.contains("approval_levels") || urlTokenList.contains("checklists") || urlTokenList.contains("images")) { // invalid 
			throwInvalidURLException();
		}

		loadEntityOperationTokensToForm(urlTokenList, urlLength, apiForm);
		loadParentTokensToForm(apiForm, urlTokenList);
	}
	
	/**
	 * Works backwards from the last token. Each successful hasModuleExecutor call also stores that
	 * executor on the form, so the last match decides the executor. For example, PUT
	 * /requests/42/close: "close" has no executor, so it becomes the sophisticated operation, 42
	 * the entity id and requests the entity.
	 */
	private void loadEntityOperationTokensToForm(List urlTokenList, int urlLength, SDPAPIForm apiForm) throws Exception {
		List<String> historyModules = Arrays.asList("ziaconfigurations");

		String token;
		urlLength = urlLength - 1;
		token = (String) urlTokenList.get(urlLength);

		// For a GET, a non-numeric last token first means a list, for example /requests/42/notes;
		// if that token has no executor, the operation returns to GET and the token is treated as
		// an operation name.
		if("GET".equals(apiForm.getOperationName()) && !StringUtil.isNumeric(token)) {
			
			apiForm.setOperationName("GET_ALL");
			
			// A trailing "history" is allowed only when the first token is a module in
			// historyModules.
			if("history".equals(token) && !historyModules.contains(urlTokenList.get(0))) {
				throwInvalidURLException();
			}
			
			if(! hasModuleExecutor(apiForm, token)) {
				
				apiForm.setOperationName("GET");	
			}
		}
		
		if(hasModuleExecutor(apiForm, token)) {
			apiForm.setEntity(token);
		}
		else if(urlLength > 0) {
			// Numeric last token: /requests/42 gives entity id 42, and the token before it names
			// the entity if it has an executor.
			if(StringUtil.isNumeric(token)) {
				apiForm.setEntityID(Long.parseLong(token));
				if(urlLength < 1) {
					throwInvalidURLException();
				}
				urlLength = urlLength - 1;
				if(hasModuleExecutor(apiForm, (String) urlTokenList.get(urlLength))) {
					apiForm.setEntity((String) urlTokenList.get(urlLength));
				}
			}
			else {
				apiForm.setSophisticatedOperation(token);
			
				// An operation needs at least one token before it, and two when no ids list is
				// given, because an entity id must then come from the URL as well.
				if(urlLength < 1 || apiForm.getEntityIDs().size() == 0 && urlLength < 2) {
					throwInvalidURLException();
				}
				if(apiForm.getEntityIDs().size() == 0) {
					urlLength = urlLength - 1;
					if(StringUtil.isNumeric((String)urlTokenList.get(urlLength))) {
						apiForm.setEntityID(Long.parseLong((String)urlTokenList.get(urlLength)));
					}
					else {
						throwInvalidURLException();
					}
				}
				urlLength = urlLength - 1;
				if(hasModuleExecutor(apiForm, (String)urlTokenList.get(urlLength))) {
					apiForm.setEntity((String)urlTokenList.get(urlLength));
				}
			}
		}
		
		// Once an executor is known, its submit action may require an ids list; the parse is
		// refused with an id-required error when that rule fails.
		if(apiForm.getModuleExecutor() != null && (!check_If_EntityIdRequired(apiForm))){
				throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required");
			}

	}
	
	/**
	 * Removes the entity name, entity id and operation tokens, then expects the rest to be parent
	 * name/id pairs. For example, /requests/5/notes/9 leaves [requests, 5], giving parent requests
	 * with id 5; four tokens add a grandparent pair, and any other count is invalid.
	 */
	private void loadParentTokensToForm(SDPAPIForm apiForm, List urlTokenList) throws Exception {
		String token;
		urlTokenList.remove(apiForm.getEntity());
		
		if(apiForm.getEntityID() != null) {
			// The entity id is removed by index at its last occurrence, so an equal parent id
			// earlier in the path stays in place.
			urlTokenList.remove(urlTokenList.lastIndexOf(apiForm.getEntityID().toString()));
		}
		if(apiForm.getSophisticatedOperation() != null) {
			urlTokenList.remove(apiForm.getSophisticatedOperation());
		}
		int urlLength = urlTokenList.size();
		if(urlLength > 0) {
			if(urlLength == 2 || urlLength == 4) {
				urlLength = urlLength - 1;
				token = (String) urlTokenList.get(urlLength);
				if(StringUtil.isNumeric(token)) {
					apiForm.setParentEntityID(Long.parseLong(token));
				}
				else {
					throwInvalidURLException();
				}
				urlLength = urlLength - 1;
				apiForm.setParentEntity((String) urlTokenList.get(urlLength));
				
				if(urlLength > 0) {
					urlLength = urlLength - 1;
					token = (String) urlTokenList.get(urlLength);
					if(StringUtil.isNumeric(token)) {
						apiForm.setGrandParentId(Long.parseLong(token));
					}
					else {
						throwInvalidURLException();
					}
					urlLength = urlLength - 1;
					apiForm.setGrandParent((String) urlTokenList.get(urlLength));
				}
			}
			else {
				throwInvalidURLException();
			}
		}
	}
	
	/**
	 * Looks up the v2 executor for a URL token and, when found, stores it on the form as a side
	 * effect; later lookups overwrite earlier ones.
	 */
	private boolean hasModuleExecutor(SDPAPIForm apiForm, String token) throws Exception {
		SDPAPIV2ModuleExecutor v2Executor;
		
		v2Executor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(token, apiForm);
		
		if(v2Executor != null) {
			apiForm.setModuleExecutor(v2Executor);
			return true;
		}
		
		return false;
	}

	/**
	 * Always throws; callers use it to stop parsing with the invalid-URL message.
	 */
	private void throwInvalidURLException() throws Exception {
		throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
	}
	/**
	 * Returns false only when no ids list was given, the submit action is in the ids-required
	 * list, and either the entity is unset or the action is not also in the single-id-required
	 * list.
	 */
	private boolean check_If_EntityIdRequired(SDPAPIForm apiForm) throws Exception {	
		String submitAction = apiForm.getModuleExecutor().getSubmitAction();
		ArrayList idRequiredSubmitActions = new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDRequiredSubmitAction()));
		ArrayList idsRequiredSubmitActions = new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDsRequiredSubmitAction()));
		boolean idRequired = idRequiredSubmitActions.contains(submitAction);
		boolean idsRequired = idsRequiredSubmitActions.contains(submitAction);
		if ((apiForm.getEntityIDs().size() == 0) && idsRequired) {
			if ((apiForm.getEntity() != null) && idRequired) {
				return true;
			}
			return false;
		}	
		return true;
	}
	
	/**
	 * A missing App_Version header skips the check; a version below 4000 is refused with the
	 * not-compatible message.
	 */
	private void checkMCVersionCompatibility(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		apiForm.setClientVersion(request.getHeader("App_Version"));
		Long clientVersion = apiForm.getClientVersion();
		if(clientVersion == null) {	
			return;
		}
		if(clientVersion < 4000) {
			throw MessageUtil.getInstance().constructSDException("sdp.api.v2.version.notcompatible");
		}
	}
	
	private void loadInputDataFromRequest(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		String inputString = loadInputFromRequest(request, apiForm);
		SDPAPIV2Util.getInstance().loadEntityInputAsJsonArray(apiForm, inputString);
		SDPAPIV2Util.getInstance().populateEntityDetailsInInput(apiForm);
		
	}

	/**
	 * The request body wins over parameters. Without a body, mobile clients read the "data"
	 * parameter and others read "INPUT_DATA", and "input_data" is the last fallback; if none is
	 * present the result can be null.
	 */
	private String loadInputFromRequest(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {

		// The wrapper is stored on the form before reading, so later steps read the same payload
		// through the form.
		apiForm.setHttpWrapper(new SDHttpRequestWrapper(request, apiForm));
		String payloadString = apiForm.getHttpWrapper().getPayloadString();
		String apiClient = request.getHeader("APICLIENT");
		if(apiClient == null) {
			apiClient = request.getHeader("requestFrom");
		}
		String inputString = "";
		String inputDataKey = "sdp_mobile".equals(apiClient) || "sdpmobilenative".equals(apiClient)?"data":"INPUT_DATA";
		if (payloadString != null && !"".equals(payloadString)) {
			inputString = payloadString;
		} else {
			inputString = apiForm.getHttpWrapper().getParameter(inputDataKey);
			if (inputString == null || "".equals(inputString)) {
				inputString = apiForm.getHttpWrapper().getParameter("input_data");
			}
		}
		return inputString;
	}
	
	/**
	 * MSP handling runs even when validation fails, but the operation itself runs only after
	 * validation passes or when the executor needs none. Executors with a list dispatch mapping go
	 * through the list dispatcher instead of invokeOperation.
	 */
	private void invokeModuleExecutor(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {		
		SDPAPIV2ModuleExecutor moduleExecutor = apiForm.getModuleExecutor();
		Boolean isValidationNeeded = moduleExecutor.isValidationNeeded();
		Boolean validationSuccess = true;
		if(isValidationNeeded){
			validationSuccess = SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm);	
		}
		if(ServiceDeskUtil.isMSPLicense()){
			SDPAPIV2Util.getInstance().handleRequestForMSP(request, apiForm);
		}
		if(validationSuccess){
			if(moduleExecutor.getListDispatchMapping() != null){
				SDPAPIListUtil.getInstance().listDispatcher(request, response, apiForm);
			}else{
				moduleExecutor.invokeOperation();
			}
		}
	}
	
	private void writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		
		try {
			// A multipart result carrying a filePath in the first element of the entity's output
			// array is streamed as a file instead of JSON; the authenticationID, when present, is
			// passed along with the file name.
			if(apiForm.getIsMultipartResponse()) {
				JSONArray array = (JSONArray)apiForm.getOutputJson().get(apiForm.getEntity());
				JSONObject detailsJson = (JSONObject) array.getJSONObject(0);
				if(detailsJson.has("filePath")){
					String filePath = (String) detailsJson.get("filePath");
					if(detailsJson.has("authenticationID")){
						com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().sendAttachement(filePath, request, response, (String) detailsJson.get("fileName"), null, Long.valueOf(detailsJson.getLong("authenticationID")));
					}else{
						com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().sendAttachement(filePath, request, response, (String) detailsJson.get("fileName"), null);
					}
					return;
				}
			}
			// Builds the final JSON from the form, including any exception recorded earlier in
			// doOperation.
			SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
			
			writeOutput(apiForm.getResponseOutput().toString(), response);
			// Cookies queued on the form are added after the JSON body is written.
			addCookies(response, apiForm.getCookies());
		}
		catch(Exception e) {
			// Any failure while building or writing the output becomes a 500 with a fixed message.
			logger.log(Level.SEVERE, "Error occured while constructing response", e);
			SDPAPIUtil.writeFailureResponse(response, 500, "Error occured while constructing response", null);
		}
		
		
	}
	
	/**
	 * Sends the text as a UTF-8 JSON attachment named apiResponse.json; the writer is not closed
	 * here.
	 */
	private void writeOutput(String output, HttpServletResponse response) throws Exception {
		response.setHeader("Content-Type", "application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition","attachment; filename=apiResponse.json");
		
		PrintWriter pout = response.getWriter();

		pout.print(output);
	}
	
	/**
	 * File results are streamed and their errors only logged. Other results take their status and
	 * body from the operation, and an If-None-Match equal to the result's ETag turns the status
	 * into 304. A null result or a null JSON body writes nothing.
	 */
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation){
		int responseCode = 200;
		
		if(result != null){
			if(result.er instanceof FileResponse){
				try {
					writeResponse(request, response, (FileResponse)result.er);
				} catch(Exception ex) {
					logger.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}else{
				responseCode = result.getFinalHttpStatusCode(operation);
				JSONObject responseJsonObj = result.getResultJSON(operation);

				if(responseJsonObj != null){
					String incomingETag = request.getHeader("If-None-Match");
					String responseETag = result.er.getETag();
					if(incomingETag != null && incomingETag.equals(responseETag)){
						responseCode = 304;
					}
					writeResponse(response, responseJsonObj.toString(), "application/json",responseCode, result.er.getETag());
				}
			}
		}
	}

	/**
	 * A 304 sets only the cache headers and returns before writing, so no body is sent. Otherwise
	 * a non-empty ETag adds cache and ETag headers, and the writer is always closed after
	 * printing.
	 */
	private void writeResponse(HttpServletResponse response, String result, String contentType, int responseCode, String etag){
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setStatus(responseCode);
		response.setHeader("Content-disposition","attachment; filename=apiResponse.json");
		if(responseCode == 304) {
			response.setHeader("Cache-control","private,no-cache,max-age=0,must-revalidate");
			return;
		}
		if(etag != null && !etag.isEmpty()){
			response.setHeader("Cache-control","private,no-cache,max-age=0,must-revalidate");
			response.setHeader("ETag", etag);
		}
		PrintWriter pout = null;
		try {
			pout = response.getWriter();
			pout.print(result);
		}	catch(Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			if (pout != null) {
				pout.close();
			}
		}
	}
	
	/**
	 * If streaming the file fails, the error is sent as a JSON failure through exceptionHandling
	 * using the GET operation.
	 */
	private void writeResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fr) throws Exception {
		try{
			SDPAPIUtil.writeFileInResponse(request, response, fr);
		}catch(Exception e){
			exceptionHandling(request,response,EntityOperation.GET,e);
		}
	}
	/**
	 * A null cookie list is allowed and adds nothing.
	 */
	private void addCookies(HttpServletResponse response, List<Cookie> cookies){
		if(cookies != null){
			for(Cookie c : cookies){
				response.addCookie(c);
			}
		}
	}
}
