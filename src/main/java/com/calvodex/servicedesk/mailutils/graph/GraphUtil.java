/*
 * Builds, caches and hands out Microsoft Graph HTTP and service clients for incoming and outgoing
 * mail, turns Graph messages into JSON, and limits concurrent Graph work with per-portal
 * semaphores. Server settings are copied from a DataObject into a string-keyed graph map, which
 * initializeGraphHttpClient turns into an OkHttpClient (trust store, auth, retry, redirect, proxy,
 * logging) that a GraphServiceClient wraps. Clients and semaphores live in static maps keyed by
 * portal id, or by account for MSP outgoing clients. Each lookup first reloads its map from the
 * external cache, and each change writes it back. Getters build a client lazily on a miss, and
 * acquireLock and releaseLock must run in the same thread context so they reach the same
 * semaphore.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.httpcore.AuthenticationHandler;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.httpcore.RedirectHandler;
import com.microsoft.graph.httpcore.RetryHandler;
import com.microsoft.graph.httpcore.middlewareoption.RetryOptions;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graph Utility class for making service client
 *
 */

public class GraphUtil {

	/**
	 * Eager singleton returned by getInstance; the instance methods keep no state of their own and
	 * work only on the static maps below.
	 */
	private static GraphUtil graphUtil = new GraphUtil();
	private static final Logger LOGGER = Logger.getLogger(GraphUtil.class.getName());
	public static final GraphAPILogger GRAPH_API_LOGGER = new GraphAPILogger();
	/**
	 * Keyed by Graph endpoint without a trailing slash, filled once in the static block and only
	 * read afterwards by getOutlookHostForGraphEndpoint.
	 */
	private static final HashMap<String, String> GRAPH_ENDPOINT_OUTLOOK_HOST_MAP = new HashMap<String, String>();
	/**
	 * Per-portal client maps keyed by helpdesk id, or by ESM_PORTAL_ID for outgoing ESM
	 * operations; they start null and are set or replaced by the matching fromCache helper before
	 * each use.
	 */
	private static HashMap<Long, GraphServiceClient<Request>> incomingGraphServiceClientMap;
	private static HashMap<Long, GraphServiceClient<Request>> outgoingGraphServiceClientMap;
	private static HashMap<Long, OkHttpClient> incomingOkHttpClientMap;
	private static HashMap<Long, OkHttpClient> outgoingOkHttpClientMap;
	/**
	 * Keyed by "acc_" plus the MSP account id; unlike the portal maps these exist only in this JVM
	 * and are never read from or written to the external cache.
	 */
	private static HashMap<String, OkHttpClient> accountSpecificOutgoingOkHttpClientMap;
	private static HashMap<String, GraphServiceClient<Request>> accountSpecificOutgoingGraphServiceClientMap;
	/**
	 * Used in place of the helpdesk id whenever MailUtilities.isESMOperation() is true, so all ESM
	 * operations share one outgoing client pair and one job and one user semaphore.
	 */
	public static final long ESM_PORTAL_ID = -1;
	/**
	 * Background (non-web) work and web requests get separate per-portal semaphores, so each kind
	 * is throttled on its own.
	 */
	private static HashMap<Long, Semaphore> portalJobSemaphores;
	private static HashMap<Long, Semaphore> portalUserSemaphores;

	static {
		// Each key also appears in getValidHostNames, so any endpoint that passes that list
		// resolves to an Outlook host; the canary endpoint shares the commercial host.
		GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.put("https://graph.microsoft.com/v1.0", "outlook.office365.com");
		GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.put("https://canary.graph.microsoft.com/v1.0", "outlook.office365.com");
		GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.put("https://graph.microsoft.us/v1.0", "outlook.office365.us");
		GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.put("https://dod-graph.microsoft.us/v1.0", "outlook-dod.office365.us");
		GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.put("https://graph.microsoft.de/v1.0", "outlook.office.de");
		GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.put("https://microsoftgraph.chinacloudapi.cn/v1.0", "partner.outlook.cn");
		// The account and semaphore maps are created here, while the four portal client maps stay
		// null until their cache helpers first run.
		accountSpecificOutgoingOkHttpClientMap=new HashMap<>();
		accountSpecificOutgoingGraphServiceClientMap=new HashMap<>();
		portalJobSemaphores = new HashMap<Long, Semaphore>();
		portalUserSemaphores = new HashMap<Long, Semaphore>();
	}

	/**
	 * Private constructor for the singleton
	 */
	private GraphUtil() {
	}

	/**
	 * Utility method to get the graph util
	 * @return GraphUtil object
	 */
	public static GraphUtil getInstance() {
		return graphUtil;
	}

	/**
	 * Utility method to get the supported graph endpoints
	 *
	 * @return List<String> of supported graph endpoints
	 */
	public static List<String> getValidHostNames() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries; a new
		// list is built on each call.
		List<String> graphEndpoints = Arrays.asList("https://graph.microsoft.com/v1.0", "https://graph.microsoft.us/v1.0", "https://dod-graph.microsoft.us/v1.0",
				"https://graph.microsoft.de/v1.0", "https://microsoftgraph.chinacloudapi.cn/v1.0", "https://canary.graph.microsoft.com/v1.0");
		return graphEndpoints;
	}

	/**
	 * Utility method to get the outlook host for the given graph endpoint
	 *
	 * @param graphEndpoint
	 * @return outlook host
	 */
	public static String getOutlookHostForGraphEndpoint(String graphEndpoint) {
		if (graphEndpoint == null) {
			return null;
		}
		// Trims whitespace and removes one trailing slash, so an endpoint written with a slash
		// still finds its key; a second trailing slash remains and the lookup returns null, as
		// does any unknown or differently cased endpoint.
		String normalizedEndpoint = graphEndpoint.trim();
		if (normalizedEndpoint.endsWith("/")) {
			normalizedEndpoint = normalizedEndpoint.substring(0, normalizedEndpoint.length() - 1);
		}
		return GRAPH_ENDPOINT_OUTLOOK_HOST_MAP.get(normalizedEndpoint);
	}

	/**
	 * Utility method to initialize GraphServiceClient for the given param
	 * @param isIncoming - boolean
	 * @return GraphServiceClient <Request> object
	 * @throws Exception
	 */
	public static GraphServiceClient<Request> initializeGraphServiceClient(boolean isIncoming) throws Exception {
		// Always builds a new client pair from the current graph map and stores it through
		// assignGraphServiceClient, replacing any entry for this portal or account; the getters
		// call it only when their lookup finds nothing.
		long startTime = System.currentTimeMillis();
		HashMap<String, Object> graphMap = getGraphMap(isIncoming);

		// The shallow clone lets the email address be left out of the INFO log without removing it
		// from the cached graph map, which initializeGraphHttpClient still reads for the user
		// context.
		HashMap<String, Object> cloneMap = (HashMap) graphMap.clone();
		String emailId = (String) cloneMap.remove("GRAPHEMAILID");
		LOGGER.log(Level.INFO, "initializeGraphClient with params {0} for isIncoming {1}", new Object[] {cloneMap,isIncoming});
		LOGGER.log(Level.FINE, "email id :: {0}", emailId);

		// Passing false leaves BODY logging controlled only by ISDEBUGENABLED.
		OkHttpClient graphHttpClient = initializeGraphHttpClient(graphMap, false);

		GraphServiceClient<Request> graphServiceClient = GraphServiceClient.builder().httpClient(graphHttpClient)
				.logger(GRAPH_API_LOGGER).buildClient();
		// The service root comes from GRAPHENDPOINT, so requests go to the cloud named in the
		// server row; a missing endpoint throws here, before anything is stored.
		graphServiceClient.setServiceRoot(graphMap.get("GRAPHENDPOINT").toString());
		LOGGER.log(Level.INFO, "Client initialized in {0} ms", (System.currentTimeMillis() - startTime));
		// Stored only after the client is fully built, so an exception above leaves the maps
		// untouched.
		assignGraphServiceClient(graphHttpClient, graphServiceClient, isIncoming);
		return graphServiceClient;
	}

	/**
	 * Intializes the HttpClient with the given graph map
	 *
	 * @param graphMap            - graphmap
	 * @param disableDebugging - when true, body level logging is not used
	 * @return OkHttpClient - HttpClient object
	 */
	public static OkHttpClient initializeGraphHttpClient(HashMap<String, Object> graphMap, Boolean disableDebugging) {
		// The auth provider receives the whole graph map; ISINCOMING selects the INCOMING or
		// OUTGOING trust-store module name.
		GraphAuthProvider authProvider = new GraphAuthProvider(graphMap);

		String mailConfig = Boolean.parseBoolean(graphMap.get("ISINCOMING").toString()) ? "INCOMING" : "OUTGOING";
		OkHttpClient.Builder clientBuilder = HttpClients.custom();
		//Adding socket Factory
		try {
			// Any failure to look up or apply the custom trust store is logged, and the builder
			// keeps its default SSL setup rather than failing.
			String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(mailConfig, "graph", MailAuthType.OAUTH);
			if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)) {
				clientBuilder.sslSocketFactory(MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule),
						MailPKIXPathUtil.getInstance().getTrustStoreForModule(customTrustStoreModule));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in MailPKIXPathUtil > {0}", e.getMessage());
		}
		// addInterceptor changes clientBuilder in place, so authentication, retry and redirect are
		// registered first and run ahead of the logging and GraphInterceptor added at the end;
		// retry allows five retries with a delay setting of three.
		clientBuilder.addInterceptor(new AuthenticationHandler(authProvider))
				.addInterceptor(new RetryHandler(new RetryOptions(RetryOptions.DEFAULT_SHOULD_RETRY, 5, 3)))
				.addInterceptor(new RedirectHandler()).build().newBuilder();

		// A proxy is used only when the server row has a PROXYID; host, port and credentials then
		// come from the global proxy details, not the row, and a non-numeric port throws
		// NumberFormatException.
		if (graphMap.get("GRAPHPROXYID") != null) {
			HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
			String username = proxyMap.get("proxyUsername");
			String password = proxyMap.get("proxyPassword");
			Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
			clientBuilder.setProxy$okhttp(proxy);

			// The basic Proxy-Authorization header is sent in answer to the proxy's challenge only
			// when both username and password are non-empty; otherwise requests go through the
			// proxy without credentials.
			if (!username.isEmpty() && !password.isEmpty()) {
				Authenticator proxyAuthenticator = (route, response) -> {
					String credential = Credentials.basic(username, password);
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				};
				clientBuilder.setProxyAuthenticator$okhttp(proxyAuthenticator);
			}
		}

		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(GRAPH_API_LOGGER);
		// BODY needs both maildebug on and disableDebugging false; for example maildebug true with
		// disableDebugging true gives BASIC.
		loggingInterceptor.setLevel(((boolean) graphMap.get("ISDEBUGENABLED") && !disableDebugging)
				? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
		// Keeps bearer tokens out of the log at both levels.
		loggingInterceptor.redactHeader("Authorization");

		// Determine the user context for the GraphInterceptor in the client credentials flow;
		// without one the interceptor falls back to the me() endpoint.
		String userContext = null;
		try {
			// A user context is set only for the client_credentials grant, and a missing grant
			// type counts as authorization_code. Incoming clients use GRAPHPRIMARYEMAILID,
			// outgoing ones GRAPHEMAILID, and blank values are skipped. Any exception leaves it
			// null.
			Object credId = graphMap.get("GRAPHOAUTHCREDID");
			if (credId != null) {
				JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(credId);
				String grantType = oauthJson.optString("oauth_grant_type", "authorization_code");
				if ("client_credentials".equals(grantType)) {
					// getGraphMap stores ISINCOMING as a Boolean, so Boolean.TRUE.equals matches
					// incoming servers, and a missing key is treated as outgoing.
					if (Boolean.TRUE.equals(graphMap.get("ISINCOMING"))) {
						String primaryEmail = (String) graphMap.get("GRAPHPRIMARYEMAILID");
						if (primaryEmail != null && !primaryEmail.trim().isEmpty()) {
							userContext = primaryEmail;
						}
					} else {
						String fromEmail = (String) graphMap.get("GRAPHEMAILID");
						if (fromEmail != null && !fromEmail.trim().isEmpty()) {
							userContext = fromEmail;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not determine user context for Graph interceptor, falling back to me() endpoint", e);
		}

		// Interceptors run in the order they were added, so the logging interceptor records each
		// request before GraphInterceptor handles it.
		return clientBuilder.addInterceptor(loggingInterceptor)
				.addInterceptor(GraphInterceptor.builder().withUserContext(userContext).build()).build();
	}

	/**
	 * Stores the given HttpClient and GraphServiceClient in the portal maps and the cache
	 *
	 * @param httpClient HttpClient
	 * @param client GraphServiceClient
	 * @param isIncoming boolean
	 */
	private static synchronized GraphServiceClient<Request> assignGraphServiceClient(OkHttpClient httpClient,GraphServiceClient<Request> client,boolean isIncoming) {
		// Synchronized so that concurrent builds cannot overwrite each other's entries. Each map
		// is reloaded from the external cache, updated and written back, so entries stored
		// elsewhere are kept. Null arguments store nulls, which reinitializeGraphClient uses so
		// that the next getter rebuilds.
		if(isIncoming) {
			getIncomingOkHttpClientMapfromCache();
			incomingOkHttpClientMap.put(MDHThreadLocal.getHelpdesk(), httpClient);
			addIncomingOkHttpClientMaptoCache();
			getIncomingGraphServiceClientMapfromCache();
			incomingGraphServiceClientMap.put(MDHThreadLocal.getHelpdesk(), client);
			addIncomingGraphServiceClientMaptoCache();
		} else {
			// Same portal-key rule as the outgoing getters, so a client stored here is found under
			// the same ESM or helpdesk id.
			Long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
			getOutgoingOkHttpClientMapfromCache();
			// Under an MSP license the pair is also stored per account, and the outgoing getters
			// read only these account entries.
			if (ServiceDeskUtil.isMSPLicense()) {
                String accountId = getAccountId();
                accountSpecificOutgoingOkHttpClientMap.put("acc_" + accountId, httpClient);
                accountSpecificOutgoingGraphServiceClientMap.put("acc_" + accountId, client);
            }
			// The portal entry is written under any license, and the outgoing HTTP client map is
			// saved before the service-client map is reloaded.
			outgoingOkHttpClientMap.put(portalId, httpClient);
			addOutgoingOkHttpClientMaptoCache();
			getOutgoingGraphServiceClientMapfromCache();
			outgoingGraphServiceClientMap.put(portalId, client);
			addOutgoingGraphServiceClientMaptoCache();
		}
		return client ;
	}

	/**
	 * Re-intiailize the graphservice client with new graph map
	 *
	 * @param isIncoming boolean
	 *
	 * @throws Exception
	 */
	public void reinitializeGraphClient(boolean isIncoming) throws Exception {
		// An incoming reset first clears this portal's outgoing entries as well. The requested
		// direction is then nulled and rebuilt from the current graph map; if the rebuild throws,
		// the nulls stay and the next getter call tries again.
		if (isIncoming) {
			assignGraphServiceClient(null, null, false);
		}
		assignGraphServiceClient(null, null, isIncoming);
		initializeGraphServiceClient(isIncoming);
	}

	/**
	 * Method to get the graph service client
	 *
	 * @param isIncoming
	 * @return GraphServiceClient <Request>
	 * @throws Exception
	 */
	public GraphServiceClient<Request> getGraphServiceClient(boolean isIncoming) throws Exception {
		// Returns the stored client for the current portal or account, building and storing one on
		// first use.
		if (isIncoming) {
			return getIncomingServiceClient();
		} else {
			return getOutgoingServiceClient();
		}
	}

	/**
	 * Method to get the graph httpclient
	 *
	 * @param isIncoming
	 * @return OkHttpClient
	 * @throws Exception
	 */
	public OkHttpClient getOkHttpClient(boolean isIncoming) throws Exception {
		if (isIncoming) {
			return getIncomingOkHttpClient();
		} else {
			return getOutgoingOkHttpClient();
		}
	}

	/**
	 * Method to get incoming service client
	 *
	 * @return GraphServiceClient <Request>
	 * @throws Exception
	 */
	private GraphServiceClient<Request> getIncomingServiceClient() throws Exception {
		// Reloads from the external cache first so a client stored elsewhere is reused; on a miss
		// a new one is built and stored.
		getIncomingGraphServiceClientMapfromCache();
		GraphServiceClient<Request> incGraphServiceClient = incomingGraphServiceClientMap.get(MDHThreadLocal.getHelpdesk());
		if (incGraphServiceClient == null) {
			return initializeGraphServiceClient(true);
		}
		return incGraphServiceClient;
	}

	/**
	 * Method to get incoming client
	 *
	 * @return OkHttpClient
	 * @throws Exception
	 */
	private OkHttpClient getIncomingOkHttpClient() throws Exception {
		getIncomingOkHttpClientMapfromCache();
		OkHttpClient okHttpClient = incomingOkHttpClientMap.get(MDHThreadLocal.getHelpdesk());
		if (okHttpClient == null) {
			// initializeGraphServiceClient stores the HTTP client as a side effect, so the second
			// lookup returns the one just built.
			initializeGraphServiceClient(true);
			okHttpClient = incomingOkHttpClientMap.get(MDHThreadLocal.getHelpdesk());
		}
		return okHttpClient;
	}

	/**
	 * Method to get outgoing service client
	 *
	 * @return GraphServiceClient <Request>
	 * @throws Exception
	 */
	private GraphServiceClient<Request> getOutgoingServiceClient() throws Exception {
		// Under MSP only the account map is consulted, keyed "acc_" plus getAccountId(), with no
		// fallback to the portal entry; calls with no account all share "acc_0".
		Long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
		getOutgoingGraphServiceClientMapfromCache();
		GraphServiceClient<Request> outGraphServiceClient = null;
		if (ServiceDeskUtil.isMSPLicense()) {
			String accountId = getAccountId();
			outGraphServiceClient = accountSpecificOutgoingGraphServiceClientMap.get("acc_" + accountId);
		} else {
			outGraphServiceClient = outgoingGraphServiceClientMap.get(portalId);
		}
		if (outGraphServiceClient == null) {
			return initializeGraphServiceClient(false);
		}
		return outGraphServiceClient;
	}

	/**
	 * Method to get outgoing httpclient
	 *
	 * @return OkHttpClient
	 * @throws Exception
	 */
	private OkHttpClient getOutgoingOkHttpClient() throws Exception {
		Long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
		getOutgoingOkHttpClientMapfromCache();
		OkHttpClient okHttpClient = null;
		String accountId = getAccountId();
		if (ServiceDeskUtil.isMSPLicense()) {
			okHttpClient = accountSpecificOutgoingOkHttpClientMap.get("acc_" + accountId);
		} else {
			okHttpClient = outgoingOkHttpClientMap.get(portalId);
		}
		if (okHttpClient == null) {
			initializeGraphServiceClient(false);
			// After a rebuild the portal entry is read and, under MSP, replaced by the account
			// entry, matching the lookup above.
			okHttpClient = outgoingOkHttpClientMap.get(portalId);
			if (ServiceDeskUtil.isMSPLicense()) {
				okHttpClient = accountSpecificOutgoingOkHttpClientMap.get("acc_" + accountId);
			}
		}
		return okHttpClient;
	}

	/**
	 * Method to get graph map for incoming and outgoing graph mail servers
	 *
	 * @param isIncoming
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, Object> getGraphMap(boolean isIncoming) throws Exception {
		// Both branches serve the map from a cache and build it from the stored server row only on
		// a miss.
		return isIncoming ? getIncomingGraphMap() : getOutgoingGraphMap();
	}

	/**
	 * Method to get the incoming graph map
	 *
	 * @return - Graph map
	 * @throws Exception
	 */
	private static HashMap<String, Object> getIncomingGraphMap() throws  Exception {
		// The incoming map is cached through CacheUtil under INCOMING_GRAPH_MAP together with the
		// three table names it is built from; on a miss it is built from the incoming server row
		// and added.
		HashMap<String, Object> incomingGraphMap = (HashMap) CacheUtil.getFromCache("INCOMING_GRAPH_MAP");

		if (incomingGraphMap == null) {
			LOGGER.log(Level.INFO, "Going to create incoming graph map cache");
		incomingGraphMap = getGraphMap(MailUtilities.getIncomingGraphMailServer(false));
			CacheUtil.addToCache("INCOMING_GRAPH_MAP", incomingGraphMap,
					Arrays.asList("GraphMailServer", "CommonMailProperties", "NetworkProxyDetails"));
		}
		return incomingGraphMap;
	}

	/**
	 * Method to get the outgoing graph map
	 *
	 * @return Graph map
	 * @throws Exception
	 */
	private static HashMap<String, Object> getOutgoingGraphMap() throws Exception {
		// The outgoing map goes through MailUtilities' own cache instead of CacheUtil, with the
		// same three table names.
		List<String> tableNames = Arrays.asList("GraphMailServer", "CommonMailProperties",
                "NetworkProxyDetails");
		HashMap<String, Object> outgoingGraphMap = (HashMap) MailUtilities.getInstance()
				.getFromCache("OUTGOING_GRAPH_MAP", tableNames);

		if (outgoingGraphMap == null) {
			LOGGER.log(Level.INFO, "Going to create outgoing graph map cache");
			outgoingGraphMap = getGraphMap(MailUtilities.getOutgoingGraphMailServer());
			MailUtilities.getInstance().addToCache("OUTGOING_GRAPH_MAP", outgoingGraphMap,
					tableNames);
		}
		return outgoingGraphMap;
	}

	/**
	 * Method to get graph map
	 *
	 * @param dataObject
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, Object> getGraphMap(DataObject dataObject) throws Exception {
		// Copies the GraphMailServer row into the keys the rest of this class reads:
		// GRAPHENDPOINT, GRAPHPROXYID, GRAPHOAUTHCREDID, ISINCOMING, GRAPHEMAILID,
		// GRAPHPRIMARYEMAILID, ISDEBUGENABLED and, when a proxy is set, GRAPHPROXY. A null or
		// empty DataObject throws.
		if (dataObject != null && !dataObject.isEmpty()) {
			Row graphRow = dataObject.getRow("GraphMailServer");
			boolean isIncoming = graphRow.getBoolean("ISINCOMING");
			HashMap<String, Object> graphMap = new HashMap<>();
			graphMap.put("GRAPHENDPOINT", graphRow.getString("GRAPHENDPOINT"));
			graphMap.put("GRAPHPROXYID", graphRow.getLong("PROXYID"));
			graphMap.put("GRAPHOAUTHCREDID", graphRow.getLong("OAUTHCREDENTIALID"));
			graphMap.put("ISINCOMING",isIncoming);
			graphMap.put("GRAPHEMAILID",graphRow.getString("EMAILID"));
			graphMap.put("GRAPHPRIMARYEMAILID",graphRow.getString("PRIMARYEMAIL"));
			// initializeGraphHttpClient casts this value to boolean, so the property must resolve
			// to a Boolean.
			graphMap.put("ISDEBUGENABLED",
					MailUtilities.getInstance().getCommonMailProperty("maildebug"));
			// GRAPHPROXY is added only for rows with a proxy id and is resolved by direction, the
			// "graph" protocol and OAuth auth type.
			if (graphRow.getLong("PROXYID") != null) {
				Long accId = null;
				if (ServiceDeskUtil.isMSPLicense()
						&& dataObject.containsTable("GraphMailServerAccountMapping")) {
					accId = (Long) dataObject.getFirstValue("GraphMailServerAccountMapping",
							"ACCOUNTID");
				}
				graphMap.put("GRAPHPROXY",
						MailUtilities.getProxy(isIncoming, "graph", MailAuthType.OAUTH));
			}
			return graphMap;
		}

		throw new Exception("No graph server details found");
	}

	/**
	 * Method to return the specific select for basic requests.
	 * -id
	 *
	 * @return String basic selectString
	 */
	public static String getBasicSelect() {
		// Minimal select for requests that need only the message id.
		return "id";
	}

	/**
	 * Method to return the specific select for All Headers
	 *
	 * @return String all msginfoHeaders
	 */
	public static String getAllSelect() {
		// Field list for the select used when full message details are wanted; names are separated
		// by a comma and a space.
		return "id, bccRecipients, ccRecipients, toRecipients, body, bodyPreview, createdDateTime, " +
				"from, hasAttachments, internetMessageId, internetMessageHeaders, isReadReceiptRequested, isRead, receivedDateTime, replyTo, sender, " +
				"sentDateTime, subject, webLink";
	}

	/**
	 * Method to return the specific select for sample mail
	 *
	 * @return String sample mail selectString
	 */
	public static String getSampleMailSelect() {
		// Only the fields shown for a sample mail: id, subject, sender address and sent time.
		return "id, " +
				"subject, " +
				"from, " +
				"sentDateTime";
	}

	/**
	 * Method to return list of recipient from the given comma separated recipients string
	 *
	 * @param address String
	 * @return List of Recipient
	 */
	// Returns null for null or empty input, callers should check for null
	public static List<Recipient> getRecipientList(String address) {
		// Splits on commas only and does not trim: "p,q" gives two recipients, "p, q" keeps a
		// leading space on the second, and ",," yields no tokens, so null is returned. Display
		// names are left unset.
		if (address == null || address.isEmpty()) {
			return null;
		}
		List<Recipient> toList = new LinkedList<>();
		StringTokenizer tokens = new StringTokenizer(address, ",");
		while (tokens.hasMoreTokens()) {
			Recipient recipient = new Recipient();
			EmailAddress emailAddress = new EmailAddress();
			emailAddress.address = tokens.nextToken();
			recipient.emailAddress = emailAddress;
			toList.add(recipient);
		}
		return toList.size() > 0 ? toList : null;
	}

	/**
	 * Method to return json from the graph mail message
	 *
	 * @param message Message
	 * @return JSONObject
	 */
	public static JSONObject getJson(Message message) {
		// The result always has a single "message" key, holding the message fields, or
		// JSONObject.NULL when the message is null or any step below throws.
		JSONObject messageJson = new JSONObject();
		try {
			if (message == null) {
				messageJson.put("message", JSONObject.NULL);
				return messageJson;
			}
			JSONObject json = new JSONObject();
			json.put("id", message.id);
			json.put("message_id", message.internetMessageId);
			json.put("subject", message.subject);
			// from and sender are single recipients, wrapped in a one-element list so
			// getRecipientJSON can be reused.
			json.put("from", getRecipientJSON(Collections.singletonList((Recipient) message.from)));
			// When getRecipientJSON returns null for an empty list, org.json's put removes the
			// key, so "to", "cc", "bcc" or "replyTo" are simply absent.
			json.put("to", getRecipientJSON(message.toRecipients));
			json.put("cc", getRecipientJSON(message.ccRecipients));
			json.put("bcc", getRecipientJSON(message.bccRecipients));
			if (message.body != null) {
				json.put("body", message.body.content);
			}
			json.put("bodyPreview", message.bodyPreview);
			json.put("hasAttachments", message.hasAttachments);
			json.put("internetMessageHeaders", getInternetHeadersJSON(message.internetMessageHeaders));
			json.put("isReadReceiptRequested", message.isReadReceiptRequested);
			json.put("isRead", message.isRead);
			json.put("receivedDateTime", message.receivedDateTime);
			json.put("replyTo", getRecipientJSON(message.replyTo));
			json.put("sender", getRecipientJSON(Collections.singletonList((Recipient) message.sender)));
			// sentDateTime is dereferenced directly; if it is absent, the exception is caught
			// below and the whole message becomes NULL.
			json.put("sentDateTime", message.sentDateTime.toString());
			json.put("webLink", message.webLink);

			json.put("attachments", getAttachmentJSON(message.attachments));
			// mail_size takes the value of the first single-value extended property on the current
			// page and is set only when those properties came with the message.
			if (message.singleValueExtendedProperties != null) {
				json.put("mail_size",
						message.singleValueExtendedProperties.getCurrentPage().get(0).value);
			}
			messageJson.put("message", json);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting json", ex);
			messageJson.put("message", JSONObject.NULL);
		}
		return messageJson;
	}

	/**
	 * Method to get JSON for mail attachments
	 *
	 * @param attachmentCollectionPage AttachmentCollectionPage
	 * @return JSONArray mail attachments json
	 */
	private static JSONArray getAttachmentJSON(AttachmentCollectionPage attachmentCollectionPage) {
		// Only the current page of attachments is read. File attachments get content-id, Base64
		// content, is_inline and size; item attachments their name and size; any other type only
		// id, name and content-type.
		JSONArray attachments = new JSONArray();
		try {
			if (attachmentCollectionPage != null) {
				for (Attachment attachment : attachmentCollectionPage.getCurrentPage()) {
					JSONObject attachmentJson = new JSONObject();
					attachmentJson.put("id", attachment.id);
					attachmentJson.put("name", attachment.name);
					attachmentJson.put("content-type", attachment.contentType);
					if (attachment instanceof FileAttachment fileAttachment) {
						attachmentJson.put("content-id", fileAttachment.contentId);
						if (fileAttachment.contentBytes != null) {
							try {
								// An encoding failure drops only the content field, and the rest
								// of the attachment entry is kept.
								attachmentJson.put("content",
										new String(Base64.getEncoder().encode(fileAttachment.contentBytes)));
							} catch (Exception ex) {
								LOGGER.log(Level.SEVERE, "Exception while encoding attachment", ex);
							}
						}
						attachmentJson.put("is_inline", fileAttachment.isInline);
						attachmentJson.put("size", fileAttachment.size);
					} else if (attachment instanceof ItemAttachment itemAttachment) {
						attachmentJson.put("item_attachment_name", itemAttachment.name);
						attachmentJson.put("size", itemAttachment.size);
					}
					attachments.put(attachmentJson);
				}
			}
		} catch (ClientException ce) {
			// A ClientException ends the loop; entries built so far stay and one marker object
			// with an "attachments" message is appended.
			LOGGER.log(Level.SEVERE, "Failed to load attachments from message", ce);
			attachments.put(new JSONObject().put("attachments", "Failed to load attachments from Message"));
		}
		return attachments;
	}

	/**
	 * Method to get JSON for recipients
	 *
	 * @param recipients List of Recipient
	 * @return JSONArray - recipient JSON
	 */
	private static JSONArray getRecipientJSON(List<Recipient> recipients) {
		JSONArray recipientArray = new JSONArray();
		// Returns null rather than an empty array for null or empty input so the caller's put
		// drops the key; recipients without an emailAddress are skipped, so a non-empty list can
		// still give an empty array.
		if (recipients == null || recipients.size() == 0) {
			return null;
		}
		try {
			for (Recipient recipient : recipients) {
				if (recipient.emailAddress != null) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("email_address", recipient.emailAddress.address);
					jsonObject.put("name", recipient.emailAddress.name);
					recipientArray.put(jsonObject);
				}
			}
		} catch (Exception ex) {
			// A failure partway through is logged and the entries already built are returned.
			LOGGER.log(Level.SEVERE, "Exception while getting recepients json", ex);
		}

		return recipientArray;
	}

	/**
	 * Method to get JSON for internet headers
	 *
	 * @param headers List of InternetMessageHeader
	 * @return JSONArray - header JSON
	 */
	private static JSONArray getInternetHeadersJSON(List<InternetMessageHeader> headers) {
		JSONArray headerArray = new JSONArray();
		// Same null rule as for recipients; name and value pairs keep header order, including
		// repeated names.
		if (headers == null || headers.size() == 0) {
			return null;
		}
		try {
			for (InternetMessageHeader header : headers) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", header.name);
				jsonObject.put("value", header.value);
				headerArray.put(jsonObject);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting internal headers json", ex);
		}

		return headerArray;
	}

	/**
	 * Method to clear graph objects map
	 * @param cause String
	 */
	public void clearGraphObjects(String cause) {
		// Each portal map is replaced by an empty one and written to the external cache, so later
		// lookups that reload it rebuild their clients; the account maps are reset only in this
		// JVM, and the semaphore maps are left as they are.
		LOGGER.log(Level.INFO, "Going to clear graph objects map. Reason : {0}", cause);
		incomingOkHttpClientMap = new HashMap<>();
		addIncomingOkHttpClientMaptoCache();
		incomingGraphServiceClientMap = new HashMap<>();
		addIncomingGraphServiceClientMaptoCache();
		outgoingOkHttpClientMap = new HashMap<>();
		addOutgoingOkHttpClientMaptoCache();
		outgoingGraphServiceClientMap = new HashMap<>();
		addOutgoingGraphServiceClientMaptoCache();
		accountSpecificOutgoingOkHttpClientMap=new HashMap<>();
		accountSpecificOutgoingGraphServiceClientMap=new HashMap<>();
	}

	/**
	 * Method to get job semaphore for a portal
	 * @return Semaphore
	 */
	public static Semaphore getJobSemaphore() {
		// Unlocked lookup first; on a miss createSemaphore checks again under the class lock, so
		// two threads racing here get the same semaphore.
		Long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
		Semaphore sp = null;
		getPortalJobSemaphoresfromCache();
		sp = portalJobSemaphores.get(portalId);
		if (sp == null) {
			// The permit count is read only when the semaphore is created, so a later MAILCONFIG
			// change does not resize an existing one.
			sp = createSemaphore(true, getSemaphorePermitCount(true));
		}
		LOGGER.log(Level.FINE, "__DEBUG__: jobsemaphore::{0}", sp);
		return sp;
	}

	/**
	 * Method to get user semaphore for a portal
	 * @return Semaphore
	 */
	public static Semaphore getUserSemaphore() {
		Long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
		Semaphore sp = null;
		getPortalUserSemaphoresfromCache();
		sp = portalUserSemaphores.get(portalId);
		if (sp == null) {
			// Same lookup-then-create path as the job semaphore, with the user permit count.
			sp = createSemaphore(false, getSemaphorePermitCount(false));
		}
		LOGGER.log(Level.FINE, "__DEBUG__: usersemaphore::{0}", sp);
		return sp;
	}

	/**
	 * Method to create specific semaphore.
	 * Also adds the generated semaphores to a Map
	 *
	 * @param forJob boolean
	 * @param numberOfPermits int
	 */
	private static synchronized Semaphore createSemaphore(boolean forJob, int numberOfPermits) {
		// Uses the same ESM-or-helpdesk key as the getters, and reloads the map inside the lock
		// before checking, so an entry already in the external cache wins over creating a new one.
		Long helpdeskid = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
		Semaphore sp;
		if (forJob) {
			getPortalJobSemaphoresfromCache();
			sp = portalJobSemaphores.get(helpdeskid);
			if (sp == null) {
				LOGGER.log(Level.INFO, "Going to create job semaphore for {0}", helpdeskid);
				sp = new GraphSemaphore(numberOfPermits, true);
				portalJobSemaphores.put(helpdeskid, sp);
				addPortalJobSemaphorestoCache();
			}
		} else {
			getPortalUserSemaphoresfromCache();
			sp = portalUserSemaphores.get(helpdeskid);
			if (sp == null) {
				LOGGER.log(Level.INFO, "Going to create user semaphore for {0}", helpdeskid);
				sp = new GraphSemaphore(numberOfPermits, true);
				portalUserSemaphores.put(helpdeskid, sp);
				addPortalUserSemaphorestoCache();
			}
		}
		return sp;
	}

	/**
	 * Method to acquire lock
	 * @return boolean
	 * @throws java.lang.InterruptedException
	 */
	public static boolean acquireLock() throws InterruptedException {
		String threadType;
		Semaphore semaphore;
		// Background threads wait 30 seconds; web threads default to 60, overridden by MAILCONFIG
		// GRAPHSEMAPHORE/LOCK_TIMEOUT. For example a value of "90" waits up to 90 seconds, while a
		// non-numeric value is logged and 60 is kept.
		int timeout = 30;
		if (!MDHThreadLocal.isRequestFromWeb()) {
			threadType = "Notification";
			semaphore = GraphUtil.getJobSemaphore();
		} else {
			threadType = "User Thread";
			semaphore = GraphUtil.getUserSemaphore();
			timeout = 60;
			try {
				String graphSemaphoreWaitingTime = MailUtilities.getInstance()
						.getMailConfigValue("GRAPHSEMAPHORE", "LOCK_TIMEOUT");
				if (graphSemaphoreWaitingTime != null && !graphSemaphoreWaitingTime.isEmpty()) {
					timeout = Integer.parseInt(graphSemaphoreWaitingTime);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while fetching graph semaphore waiting time", ex);
			}
		}
		LOGGER.log(Level.INFO, "Going to fetch semaphore for {0} : Available permits : {1}",
				new String[]{threadType, String.valueOf(semaphore.availablePermits())});
		LOGGER.log(Level.INFO, "semaphore waiting timeout : {0} seconds", timeout);
		// tryAcquire returns false when the timeout passes instead of throwing; false means no
		// permit is held, so the caller should not call releaseLock for that attempt. An interrupt
		// propagates as InterruptedException.
		boolean lock = semaphore.tryAcquire(timeout, TimeUnit.SECONDS); //NO I18N
		if (!lock) {
			LOGGER.log(Level.SEVERE, "acquire lock semaphore failure for {0} : {1}", new Object[]{threadType, semaphore.toString()});
		} else {
			LOGGER.log(Level.INFO, "acquire lock semaphore success for {0} : {1}", new Object[]{threadType, semaphore.toString()});
		}
		return lock;
	}

	/**
	 * Method to release lock
	 */
	public static void releaseLock() {
		// Chooses the semaphore by the same web or non-web and portal rule as acquireLock, so it
		// must run in the same thread context that acquired the permit.
		boolean forJob = !MDHThreadLocal.isRequestFromWeb();
		String threadType;
		Semaphore sp;
		if (forJob) {
			threadType = "Notification";
			sp = getJobSemaphore();
		} else {
			threadType = "User Thread";
			sp = getUserSemaphore();
		}
		LOGGER.log(Level.INFO, "Going to release lock semaphore for {0}", threadType);
		sp.release();
		LOGGER.log(Level.INFO, "release lock semaphore success for {0} : Available permits : {1}",
				new Object[]{threadType, sp.availablePermits()});
		LOGGER.log(Level.INFO, "semaphore after release::{0}", sp.toString());
	}

	/**
	 * Method to return the number of permits from db for graph semaphore
	 *
	 * @param forJob - boolean
	 * @return int
	 */
	private static int getSemaphorePermitCount(boolean forJob) {
		// Falls back to 2 permits when no JOBPERMIT or USERPERMIT row exists under GRAPHSEMAPHORE
		// or when its value fails to parse; for example a PARAMVALUE of "5" gives 5 permits.
		int semaphoreCount = 2;
		try {
			Criteria semaphorePermitCriteria = new Criteria(
					Column.getColumn("MAILCONFIG", "CATEGORY"), "GRAPHSEMAPHORE",
					0);
			semaphorePermitCriteria = semaphorePermitCriteria
					.and(new Criteria(Column.getColumn("MAILCONFIG", "PARAMETER"),
							forJob ? "JOBPERMIT" : "USERPERMIT", 0));
			// Read through the mail config cache; only the first matching row is used.
			DataObject dataObject = MailUtilities.getInstance().getMailConfigCache().getDataObject("MAILCONFIG",
					semaphorePermitCriteria);
			if (dataObject.isEmpty()) {
				return semaphoreCount;
			}
			int permitCount = Integer.parseInt(dataObject.getFirstRow("MAILCONFIG").getString("PARAMVALUE"));
			LOGGER.log(Level.INFO, "PermitCount::{0}", permitCount);
			return permitCount;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting semaphore permit count", ex);
		}
		return semaphoreCount;
	}

	/**
	 * Fetch incomingGraphServiceClientMap from cache
	 */
	private static void getIncomingGraphServiceClientMapfromCache() {
		// Pattern shared by all six fetch helpers: a map found in the external cache replaces the
		// static field; otherwise the field keeps its previous map or gets a new empty one, so it
		// is never null afterwards.
		HashMap<Long, GraphServiceClient<Request>> incomingGraphServiceClientMapfromCache = 
			(HashMap<Long, GraphServiceClient<Request>>)ExternalCacheRepositoryImpl.getInstance().getFromCache("GRAPHUTIL_INCOMINGGRAPHSERVICECLIENTMAP");
		if(incomingGraphServiceClientMapfromCache != null) {
			incomingGraphServiceClientMap = incomingGraphServiceClientMapfromCache;
		}
		if (incomingGraphServiceClientMap == null) {
			incomingGraphServiceClientMap = new HashMap<>();
		}
	}

	/**
	 * Add incomingGraphServiceClientMap to cache
	 */
	private static void addIncomingGraphServiceClientMaptoCache(){
		// Stores the whole map, so the last fetched copy plus any local changes becomes the cached
		// version.
		ExternalCacheRepositoryImpl.getInstance().addToCache("GRAPHUTIL_INCOMINGGRAPHSERVICECLIENTMAP",incomingGraphServiceClientMap);
	}

	/**
	 * Fetch outgoingGraphServiceClientMap from cache
	 */
	private static void getOutgoingGraphServiceClientMapfromCache() {
		// Same reload rule for the outgoing service-client map.
		HashMap<Long, GraphServiceClient<Request>> outgoingGraphServiceClientMapfromCache = 
			(HashMap<Long, GraphServiceClient<Request>>)ExternalCacheRepositoryImpl.getInstance().getFromCache("GRAPHUTIL_OUTGOINGGRAPHSERVICECLIENTMAP");
		if(outgoingGraphServiceClientMapfromCache != null) {
			outgoingGraphServiceClientMap = outgoingGraphServiceClientMapfromCache;
		}
		if (outgoingGraphServiceClientMap == null) {
			outgoingGraphServiceClientMap = new HashMap<>();
		}
	}

	/**
	 * Add outgoingGraphServiceClientMap to cache
	 */
	private static void addOutgoingGraphServiceClientMaptoCache(){
		// Writes the outgoing service-client map back under its cache key.
		ExternalCacheRepositoryImpl.getInstance().addToCache("GRAPHUTIL_OUTGOINGGRAPHSERVICECLIENTMAP",outgoingGraphServiceClientMap);
	}

	/**
	 * Fetch incomingOkHttpClientMap from cache
	 */
	private static void getIncomingOkHttpClientMapfromCache() {
		// Same reload rule for the incoming HTTP client map.
		HashMap<Long, OkHttpClient> incomingOkHttpClientMapfromCache = 
			(HashMap<Long, OkHttpClient>)ExternalCacheRepositoryImpl.getInstance().getFromCache("GRAPHUTIL_INCOMINGOKHTTPCLIENTMAP");
		if(incomingOkHttpClientMapfromCache != null) {
			incomingOkHttpClientMap = incomingOkHttpClientMapfromCache;
		}
		if (incomingOkHttpClientMap == null) {
			incomingOkHttpClientMap = new HashMap<>();
		}
	}

	/**
	 * Add incomingOkHttpClientMap to cache
	 */
	private static void addIncomingOkHttpClientMaptoCache(){
		// Writes the incoming HTTP client map back under its cache key.
		ExternalCacheRepositoryImpl.getInstance().addToCache("GRAPHUTIL_INCOMINGOKHTTPCLIENTMAP", incomingOkHttpClientMap);
	}

	/**
	 * Fetch outgoingOkHttpClientMap from cache
	 */
	private static void getOutgoingOkHttpClientMapfromCache() {
		// Same reload rule for the outgoing HTTP client map.
		HashMap<Long, OkHttpClient> outgoingOkHttpClientMapfromCache = 
			(HashMap<Long, OkHttpClient>)ExternalCacheRepositoryImpl.getInstance().getFromCache("GRAPHUTIL_OUTGOINGOKHTTPCLIENTMAP");
		if(outgoingOkHttpClientMapfromCache != null) {
			outgoingOkHttpClientMap = outgoingOkHttpClientMapfromCache;
		}
		if (outgoingOkHttpClientMap == null) {
			outgoingOkHttpClientMap = new HashMap<>();
		}
	}

	/**
	 * Add outgoingOkHttpClientMap to cache
	 */
	private static void addOutgoingOkHttpClientMaptoCache(){
		// Writes the outgoing HTTP client map back under its cache key.
		ExternalCacheRepositoryImpl.getInstance().addToCache("GRAPHUTIL_OUTGOINGOKHTTPCLIENTMAP",outgoingOkHttpClientMap);
	}

	/**
	 * Fetch portalJobSemaphores from cache
	 */
	private static void getPortalJobSemaphoresfromCache() {
		// Same reload rule for the job semaphore map.
		HashMap<Long, Semaphore> portalJobSemaphoresfromCache =
				(HashMap<Long, Semaphore>)ExternalCacheRepositoryImpl.getInstance().getFromCache("GRAPHUTIL_PORTALJOBSEMAPHORES");
		if(portalJobSemaphoresfromCache != null) {
			portalJobSemaphores = portalJobSemaphoresfromCache;
		}
		if (portalJobSemaphores == null) {
			portalJobSemaphores = new HashMap<Long, Semaphore>();
		}
	}

	/**
	 * Add portalJobSemaphores to cache
	 */
	private static void addPortalJobSemaphorestoCache(){
		// Called only after a new job semaphore is added, inside the class lock.
		ExternalCacheRepositoryImpl.getInstance().addToCache("GRAPHUTIL_PORTALJOBSEMAPHORES",portalJobSemaphores);
	}

	/**
	 * Fetch portalUserSemaphores from cache
	 */
	private static void getPortalUserSemaphoresfromCache() {
		// Same reload rule for the user semaphore map.
		HashMap<Long, Semaphore> portalUserSemaphoresfromCache =
				(HashMap<Long, Semaphore>) ExternalCacheRepositoryImpl.getInstance().getFromCache("GRAPHUTIL_PORTALUSERSEMAPHORES");
		if (portalUserSemaphoresfromCache != null) {
			portalUserSemaphores = portalUserSemaphoresfromCache;
		}
		if (portalUserSemaphores == null) {
			portalUserSemaphores = new HashMap<Long, Semaphore>();
		}
	}

	/**
	 * Add portalUserSemaphores to cache
	 */
	private static void addPortalUserSemaphorestoCache() {
		// Called only after a new user semaphore is added, inside the class lock.
		ExternalCacheRepositoryImpl.getInstance().addToCache("GRAPHUTIL_PORTALUSERSEMAPHORES", portalUserSemaphores);
	}

	/**
	 * Reads the account from the MSP thread-local map under key "1"; a missing value becomes "0",
	 * so every call without an account shares the "acc_0" entries. The id is logged at INFO on
	 * each call.
	 */
	private static String getAccountId() {
        Object accountValue = MSPThreadLocal.get().get("1");
        String accountId = accountValue != null ? String.valueOf(accountValue) : null;
        LOGGER.log(Level.INFO, "Printing accountId {0}", accountId);
        if (accountId == null) {
            accountId = "0";
        }
        return accountId;
    }
}
