/*
 * Bundles shared helpers behind a lazily created singleton: DOM-based XML loading, saving and path
 * lookup, outbound HTTP calls, file reads and writes kept under the product root directory,
 * decimal formatting, audit-history rows and sub-entity configuration checks. HTTP runs on two
 * stacks that take the same HashMap of options, with keys such as "url", "content", "requestType",
 * "headers" and "file_attachment". getResponseObject opens and writes an HttpURLConnection with
 * getResponseAsConnection and then reads it with getResponseFromConnection. getResponse sends
 * through Apache HttpClient with getResponseAsHttpConnection and reads the returned
 * CloseableHttpResponse. Both stacks pass target URLs through checkIPBasedURL, which, when a
 * global security setting is on, resolves the host and rejects loopback-style addresses. The audit
 * helpers share one DataObject: addDetailsToAdminAuditHistory must add the history row before
 * addDiffToAdminAuditHistoryDiff reads its HISTORYID.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds no instance fields, so the shared instance from getInstance behaves like any other; the
 * static patterns and logger are shared by all calls.
 */
public class CommonUtil {
	
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static CommonUtil commonUtil = null;
    /**
     * Tested against the text from InetAddress.getHostAddress, so it matches 127.x.x.x, 0.x.x.x
     * and the IPv6 loopback, which Java prints as 0:0:0:0:0:0:0:1.
     */
    private static final Pattern localRange = Pattern.compile("^(127|0).*$");
    private static final Pattern DOMAIN_MATCHER = Pattern.compile("^(?:\\w+://)?([^:/?#\\[\\]]+|\\[([^\\[\\]]+)\\])");
    /**
     * Finds userinfo-style separators in the extracted host, either literal or percent-encoded as
     * %40, so that each piece around them is resolved and checked on its own.
     */
    private static final Pattern SPECIAL_CHAR_MATCHER = Pattern.compile("(@|#|%40)");
    /**
     * Matches a bare absolute path such as "/api/v3/requests" made only of URL path characters.
     * Such a string names no host, so checkIPBasedURL returns early for it; a path with a space
     * falls through to the host checks instead.
     */
    private static final Pattern REDIRECTION_PATH_REGEX = Pattern.compile("^/([a-zA-Z0-9/._!$&'()*+,;=:@-]+)$");
    /** The logger. */
	private static Logger logger = Logger.getLogger(CommonUtil.class.getName());
	
	public static CommonUtil getInstance() throws Exception{
		if(commonUtil==null){
			commonUtil = new CommonUtil();
		}
		return commonUtil;
	}
    
	/** Help to get the XML Document for given XML path
     * @param filePath
     * give absolute file path
     * @return Document
     * @throws Exception
     */
    public Document getXmlDocument(String filePath) throws Exception
    {
		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
        Document xmlDoc = documentBuilder.parse(filePath);
        return xmlDoc;
    }
    
    /**
     * Be used to update xml document
     * @param xmlPath
     * file absolute path
     * @param xmlDoc
     * Document object for xml file
     */
    public void updateXmlDocument(String xmlPath,Document xmlDoc)
    {
    	// Opening the FileWriter empties the target at once, before the transform runs. Any
    	// exception after that is logged and swallowed, so the caller gets no signal and the file
    	// may be left empty or partly written.
    	try (FileWriter writer = new FileWriter(xmlPath))
		{
			// The Transformer from newTransformer() is an identity transform, so the DOM is
			// serialized as it stands with the factory's default output properties.
			DOMSource source = new DOMSource(xmlDoc);
			StreamResult result = new StreamResult(writer);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer xformer = tf.newTransformer();
			
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			
			logger.log(Level.SEVERE, "Wrote to new file");
			xformer.transform(source, result);
			writer.flush();
			writer.close();
			logger.log(Level.INFO, "Updated xml file: {0}" ,xmlPath);
		} 
    	catch(Exception e)
    	{
			logger.log(Level.SEVERE, "Exception while updateXmlDocumenting the xml>> {0}", new Object[]{e});
		}
    }
    
    
    /**
     * Use to locate a node under a tag.
     * @param doc
     * Document Object representing xml
     * @param query
     * tag names separated by '>', each either tagname or tagname#name=value
     * @return Node
     * Element Node
     */
    public Node findElement(Document doc,String query)
    {
		// Splits the query into segments and walks the tree one level per segment. At each level
		// it scans siblings from the current node until an element with the segment's name
		// appears, and for "tag#attr=value" that attribute value as well; it then descends to that
		// element's first child for the next segment. The walk starts at the root element, so the
		// first segment must name the root. For example, "config>server#id=main>port" on
		// <config><server id="main"><port/></server></config> returns the port element.
		String tags[]=query.split(">");
		int j=0;
		int n=tags.length;
		Node parentNode = doc.getDocumentElement();
		Node childNode = doc.getDocumentElement();
		int i=0;
		// The loop ends when the last segment matches, since break leaves childNode on the match,
		// or when siblings run out and childNode becomes null. Whitespace text nodes returned by
		// getFirstChild fail the ELEMENT_NODE test and are skipped.
		while(i<n&&childNode!=null){
			if(tags[i].indexOf("#")==-1){
				if(childNode!=null && childNode.getNodeType()==Node.ELEMENT_NODE && childNode.getNodeName()!=null && childNode.getNodeName().equals(tags[i])){
					if(i!=n-1){
						parentNode=childNode;
						childNode=childNode.getFirstChild();
						i++;
					}
					else{
						break;
					}
				}
				else{
					childNode= (Node)childNode.getNextSibling();
				}
			}
			else{
				// A segment is split on '#' and then on '='. A segment with '#' but no '=' throws
				// ArrayIndexOutOfBoundsException here, and only the part after the first '=' is
				// compared, so "a#k=x=y" compares against "x".
				String []splitForAttr=tags[i].split("#");
				String tags1=splitForAttr[0];
				String splitForAttrVal[]=splitForAttr[1].split("=");
				String tagIDName=splitForAttrVal[0];
				String attrValMap=splitForAttrVal[1];
				if(childNode!=null && childNode.getNodeType()==Node.ELEMENT_NODE && childNode.getNodeName()!=null && childNode.getNodeName().equals(tags1)){
					Element element=(Element)childNode;
					// For an absent attribute, DOM's getAttribute returns an empty string, so an
					// element lacking the attribute fails the equals check and the scan moves to
					// the next sibling.
					if(element.getAttribute(tagIDName)!=null && element.getAttribute(tagIDName).equals(attrValMap)){
						if(i!=n-1){
							parentNode=childNode;
							childNode=childNode.getFirstChild();
							i++;
						}
						else{
							break;
						}
					}
					else{
						childNode= (Node)childNode.getNextSibling();
					}
				}
				else{
					childNode=(Node)childNode.getNextSibling();
				}
			}
		}
		// When the scan ran out, the result is the element matched for the previous segment, or
		// the root if the first segment already failed. For example, "wrong" returns the root
		// element, so a non-null result does not prove a match.
		if(childNode!=null){
			return childNode;
		}
		// no matching node found, fall back to the last matched parent
		return parentNode;    
    }
    
    /**
     * Serializes the node to an XML string with an identity transform, then converts it with
     * org.json's XML.toJSONObject. For example, <a x="1"><b>2</b></a> becomes {"a":{"x":1,"b":2}}:
     * attributes and child elements share one object and numeric text becomes numbers. On any
     * failure the error is logged and an empty JSONObject is returned.
     */
    public JSONObject convertXmlNodeToJsonObject(Node node)
	{
		String xmlString = null;
		JSONObject obj = new JSONObject();
		try
		{
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer xformer = tf.newTransformer();
			DOMSource source = new DOMSource(node);
			xformer.transform(source, result);
			xmlString = writer.toString();
			obj = XML.toJSONObject(xmlString);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception while converting xml to json >> ",new Object[]{ex});
		}
		return obj;
	}
    
	/** 
	 * Sends the request to the given url and returns the response as String
     *
     * @param url
     * @param requestType
     * @param content text content to be sent with the request
     * @return String
     */

	public String getResponseObjectFromURL(String url, String requestType, String content) throws Exception{
		// Builds the option map for getResponseObject. "ishttps" comes from a case-insensitive
		// "https:" prefix, and "content" is added only when non-null, so null content sends no
		// body. The reply text is returned as it is, including error bodies.
		logger.log(Level.FINE, "URL---->{0}, DATA---->{1}",new Object[]{url, content});
		HashMap requestDetails = new HashMap();
		requestDetails.put("url", url);
		requestDetails.put("requestType", requestType);
		boolean ishttps = false;
		if(url.toLowerCase().startsWith("https:")){
			ishttps = true;
		}
		requestDetails.put("ishttps", ishttps);
		if(content!=null){
			requestDetails.put("content", content);
		}
		String jsonString = (String)getResponseObject(requestDetails);
		logger.log(Level.FINE, "RESPONSE---->{0}",jsonString);
		return jsonString;
	}
	
	/**
	 * Uses the HttpURLConnection stack: getResponseAsConnection writes the whole request before
	 * getResponseFromConnection reads the reply. The map must hold "ishttps", because a missing
	 * value fails unboxing into the boolean parameter with a NullPointerException.
	 */
	public Object getResponseObject (HashMap connectionDetails)  throws UnsupportedEncodingException, Exception
	{
		Object result = null;
		Boolean isHttps = (Boolean) connectionDetails.get("ishttps");
		HttpURLConnection conn = getResponseAsConnection(connectionDetails,isHttps);
		result = getResponseFromConnection(conn);
		return result;
	}
	
	
	/**
	 * Apache HttpClient counterpart of getResponseObject; here a missing "ishttps" counts as
	 * false. The try-with-resources closes the response only after its body has been read into a
	 * String, and any failure is logged and rethrown unchanged.
	 */
	public Object getResponse( HashMap<String, Object> connectionDetails) throws Exception {
	    Object result = null;
	    boolean isHttps = connectionDetails.containsKey("ishttps") && (boolean) connectionDetails.get("ishttps");
	    try (CloseableHttpResponse response = getResponseAsHttpConnection(connectionDetails, isHttps)) {
	        result = getResponseFromConnection(response);
	    } catch (Exception e) {
	        logger.log(Level.SEVERE, "Exception while processing response >> {0}", new Object[]{e});
	        throw e;
	    }
	    return result;
	}

    /**
     * Reads the whole body as UTF-8 whatever the status code and joins the lines with their line
     * breaks removed. So "a\nb" comes back as "ab", and an empty or absent body as "".
     * IOExceptions are logged and rethrown; any other exception, including a local-address
     * rejection from checkIPBasedURL, is wrapped in a RuntimeException.
     */
    public String getResponseFromConnection(CloseableHttpResponse httpResponse) throws IOException {
        String result = "";
        InputStream responseInputStream = null;
        int responseCode = -1;
        try {
            responseCode = httpResponse.getStatusLine().getStatusCode();
            HttpHost targetHost = null;
            // The Host check runs only when the response has an entity with a Content-Type, and it
            // reads the Host header of the response, not of the request.
            if (null != httpResponse.getEntity() && null != httpResponse.getEntity().getContentType()) {
                Header[] headers = httpResponse.getHeaders("Host");
                if (null != headers && headers.length > 0) {
                    targetHost = new HttpHost(headers[0].getValue());
                    checkIPBasedURL(targetHost.toURI());
                }
            }
            // Both branches read the entity the same way, so an error status yields its error text
            // as the result rather than an exception; callers must inspect the content to tell
            // failure from success.
            if (responseCode < 400) {
                if (httpResponse.getEntity() != null) {
                    responseInputStream = httpResponse.getEntity().getContent();
                }
 
            } else {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    responseInputStream = entity.getContent();
                }
            }
            if (responseInputStream!=null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(responseInputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                in.close();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while getting Response from Connection >> {0}", new Object[]{e});
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (responseInputStream != null) {
                try {
                    responseInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Does nothing unless the LOCAL_IP_DISABLED value under SECURITY_SETTINGS parses as true;
     * Boolean.parseBoolean maps null or any other text to false. With the setting on, a bare path
     * returns at once. A string with no recognizable host throws "Invalid Domain", for example
     * ":8080" or "/a b". Otherwise every host piece is resolved and tested.
     */
    public static void checkIPBasedURL(String url) throws Exception{
        boolean isLocalIPDisabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LOCAL_IP_DISABLED","SECURITY_SETTINGS")) ;
        if(isLocalIPDisabled){
            String domain = null;
            Matcher pathMatcher = REDIRECTION_PATH_REGEX.matcher(url);
            if (pathMatcher.find()) {
                return;
            }
            Matcher domainMatcher = DOMAIN_MATCHER.matcher(url);
            if (domainMatcher.find())
                domain = domainMatcher.group(1);
            else {
                throw new RuntimeException("Invalid Domain");
            }
            Matcher specialCharMatcher = SPECIAL_CHAR_MATCHER.matcher(domain);
            if (specialCharMatcher.find()) {
                String[] splitWords = domain.split("[@#]|%40");

                for (int i = 0; i < splitWords.length; i++) {
                    resolveLocalIp(splitWords[i]);
                }
            } else {
                resolveLocalIp(domain);
            }
        }
    }

    /**
     * InetAddress.getByName parses an IP literal directly and looks a name up through DNS. When
     * the returned address text starts with 127 or 0, a RuntimeException is thrown. A name that
     * cannot be resolved is only logged, and the call returns normally.
     */
    private static void resolveLocalIp(String domain) {
        try {
            InetAddress ipAddress = InetAddress.getByName(domain);
            Matcher matcher = localRange.matcher(ipAddress.getHostAddress());
            if(matcher.find()) {
                throw new RuntimeException("Local IP range are not allowed to access");
            }

        } catch (UnknownHostException e) {
            logger.log(Level.INFO,"UnknownHostException");
        }
    }


    /**
     * Checks the URL twice: once before getResponseCode, which sends the request and follows
     * same-protocol redirects, and once after it, when getURL reports where the redirects ended.
     * The body comes from the input stream below 400 and from the error stream otherwise; the
     * error stream may be null, which leaves "". The body is decoded with the platform default
     * charset and joined without line breaks.
     */
    public String getResponseFromConnection(HttpURLConnection httpUrlConnection) throws IOException {
		String result = "";
		InputStream responseInputStream = null;
		int responseCode = -1;
        try {
        	checkIPBasedURL(httpUrlConnection.getURL().toString());
            responseCode = httpUrlConnection.getResponseCode();
            checkIPBasedURL(httpUrlConnection.getURL().toString());
            if(responseCode < 400) {
                responseInputStream = httpUrlConnection.getInputStream();
            } else if(responseCode >= 400) {
                responseInputStream = httpUrlConnection.getErrorStream();
            }
            if(responseInputStream != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(responseInputStream));
                String line;
                while ((line = in.readLine()) != null)
                {
                    result = result + line.toString();
                }
                in.close();
            }
        } 
		catch(IOException e) {
			logger.log(Level.SEVERE, "Exception while getting Response from Connection >> {0} ", new Object[]{e});
			throw e;
		}
        catch(Exception e) {
        	throw new RuntimeException(e);
        }
        finally {
            if(responseInputStream != null){
            	try {
					responseInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        return result;
    }
	
	private void printLogForUrl(String url)
    {
        String logHost = url;
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            String host = parsed.getHost();
            int port = parsed.getPort();
            if (host != null && !host.isEmpty()) {
                logHost = protocol + "://" + host + (port > 0 ? ":" + port : "");
            }
        } catch (Exception e) {
        }
        logger.log(Level.INFO, "Getting Response for url >> {0}", logHost);
    }

	  /**
	   * Builds and sends a request through Apache HttpClient and returns the still-open response,
	   * which the caller must close, as getResponse does. The defaults are method GET,
	   * Content-Type application/x-www-form-urlencoded and connect and read timeouts of 20000 ms.
	   * A "readTimeOut" entry must be an Integer, or the cast throws ClassCastException.
	   */
	  public CloseableHttpResponse getResponseAsHttpConnection(HashMap<String, Object> requestObj, boolean isHttps)
              throws Exception {
          String url = (String) requestObj.get("url");
          String data = (String) requestObj.get("content");
          String requestType = (String) requestObj.getOrDefault("requestType", "GET");
          String contentType = (String) requestObj.getOrDefault("Content-Type", "application/x-www-form-urlencoded");

          int readTimeout = requestObj.containsKey("readTimeOut") ? (int) requestObj.get("readTimeOut") : 20000;
          int connectTimeout = 20000;

          printLogForUrl(url);
          if (requestObj.containsKey("protected_param")) {
              url += "&" + requestObj.get("protected_param");
          }
          checkIPBasedURL(url);

          // proxy configuration
          HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
          HttpHost proxy = null;
          CredentialsProvider credsProvider = new BasicCredentialsProvider();
          // The proxy is used only when host and port are both non-empty. The map from
          // fetchProxyDetails must contain all four proxy keys, because a missing one makes
          // isEmpty throw a NullPointerException. Credentials are scoped to the proxy's host and
          // port.
          if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
              proxy = new HttpHost(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort")));
              if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
                  credsProvider.setCredentials(new AuthScope(proxy),
                          new UsernamePasswordCredentials(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword")));
              }
          }

          RequestConfig.Builder configBuilder = RequestConfig.custom()
                  .setConnectTimeout(connectTimeout)
                  .setSocketTimeout(readTimeout);
          if (null != proxy) {
              configBuilder.setProxy(proxy);
          }
          // A new client is built on every call with this config and credentials, and
          // NoConnectionReuseStrategy closes each connection after its response instead of pooling
          // it.
          RequestConfig config = configBuilder.build();

          // Create an HttpClient builder with the proxy and set the request config
          CloseableHttpClient client = HttpClients.custom()
                  .setDefaultCredentialsProvider(credsProvider)
                  .setDefaultRequestConfig(config)
                  .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                  .setRedirectStrategy(new DefaultRedirectStrategy() {
                      // Every redirect Location passes through checkIPBasedURL before it is
                      // followed. A rejection is rethrown as a ProtocolException, so execute fails
                      // instead of requesting the local address.
                      @Override
                      public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                          URI location = super.getLocationURI(request, response, context);
                          try {
                              checkIPBasedURL(location.toString());
                          } catch (Exception e) {
                              throw new ProtocolException(e.getMessage(), e);
                          }
                          return location;
                      }
                  })
                  .build();

          HttpRequestBase httpRequest;
          // Method names match case-insensitively; any other value, for example "head", is sent as
          // GET.
          switch (requestType.toUpperCase()) {
              case "POST":
                  httpRequest = new HttpPost(url);
                  break;
              case "PUT":
                  httpRequest = new HttpPut(url);
                  break;
              case "PATCH":
                  httpRequest = new HttpPatch(url);
                  break;
              case "DELETE":
                  httpRequest = new HttpDelete(url);
                  break;
              default:
                  httpRequest = new HttpGet(url);
                  break;
          }

          // setHeader replaces earlier values of the same name, so the order below sets
          // precedence. The "authorization" entry comes first, then the access token, then the
          // per-service override, then "api_key", and finally the caller's "headers" map, which
          // wins over all of them.
          httpRequest.setHeader("Content-Type", contentType);
          if (requestObj.containsKey("authorization")) {
              String auth = (String) requestObj.get("authorization");
              // Only the platform's own line-separator sequence is stripped, which keeps the
              // header on one line; on a system whose separator is "\n", "abc\n" becomes "abc".
              auth = auth.replace(System.lineSeparator(), "");
              httpRequest.setHeader("Authorization", auth);
          }
          // The token scheme depends on "serviceName": one named service takes its own token
          // header, another takes Basic, and every other value, including a missing one, takes
          // Bearer. For example, token "t1" with no service name gives "Authorization: Bearer t1".
          if (requestObj.containsKey("accessToken")) {
              String accessToken = (String) requestObj.get("accessToken");
              String serviceName = (String) requestObj.get("serviceName");

              if ("Shopify".equals(serviceName)) {
                  httpRequest.setHeader("X-Shopify-Access-Token", accessToken);
              } else if ("Highrise".equals(serviceName)) {
                  httpRequest.setHeader("Authorization", "Basic " + accessToken);
              } else {
                  httpRequest.setHeader("Authorization", "Bearer " + accessToken);
              }
          }

          // For this service, the Authorization and Content-Type headers are overwritten whatever
          // was set before. A missing "encodedPass" is concatenated as the text "null", giving
          // "Basic null".
          if ("BigStock".equals(requestObj.get("serviceName"))) {
              httpRequest.setHeader("Authorization", "Basic " + requestObj.get("encodedPass"));
              httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
          }

          if (requestObj.containsKey("api_key")) {
              httpRequest.setHeader("api_key", (String) requestObj.get("api_key"));
          }

          // Applied last among the headers, so a caller entry such as "Content-Type" here replaces
          // every value set above.
          if (requestObj.containsKey("headers")) {
              JSONObject headerParams = (JSONObject) requestObj.get("headers");
              Iterator<String> keys = headerParams.keys();
              while (keys.hasNext()) {
                  String key = keys.next();
                  httpRequest.setHeader(key, headerParams.getString(key));
              }
          }

          // Only POST, PUT and PATCH carry a body; for GET and DELETE, both "content" and
          // "file_attachment" are ignored. A "file_attachment" entry takes precedence over
          // "content", and if it lacks "file_path" no body is sent at all.
          if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
              HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) httpRequest;
              if (requestObj.containsKey("file_attachment")) {
                  JSONObject fileAttachment = (JSONObject) requestObj.get("file_attachment");
                  if (fileAttachment.has("file_path")) {
                      File file = new File(fileAttachment.getString("file_path"));
                      String charset = fileAttachment.optString("charset", "UTF-8");
                      HttpEntity multipartEntity = MultipartEntityBuilder.create()
                              .addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName())
                              .setCharset(Charset.forName(charset))
                              .build();
                      // The explicit Content-Type is removed so that the multipart entity's own
                      // type, which carries the generated boundary, is the one sent. The optional
                      // "charset", UTF-8 by default, is applied through the builder.
                      entityRequest.removeHeaders("Content-Type");
                      entityRequest.setEntity(multipartEntity);
                  }
              } else if (data != null) {
                  // Convert the String data to bytes
                  byte[] payloadBytes = data.getBytes("UTF-8");
                  ContentType contentTypeObj;
                  // Parameters after ';' are dropped and UTF-8 is forced, to match the bytes
                  // encoded above. For example, "application/json; charset=ISO-8859-1" gives an
                  // entity type of application/json; charset=UTF-8. The Content-Type header set
                  // earlier stays on the request, and HttpClient adds the entity's type only when
                  // no such header is present.
                  if (contentType != null && contentType.contains(";")) {
                      String[] parts = contentType.split(";");
                      String mimeType = parts[0].trim();
                      contentTypeObj = ContentType.create(mimeType, "UTF-8");
                  } else {
                      contentTypeObj = ContentType.create(contentType != null ? contentType : "application/octet-stream", "UTF-8");
                  }
                  ByteArrayEntity byteEntity = new ByteArrayEntity(payloadBytes, contentTypeObj);
                  entityRequest.setEntity(byteEntity);
              }
          }

          logger.log(Level.INFO, "Sending {0} request", requestType);
          // execute follows redirects through the strategy above and returns without consuming the
          // entity; the connection is released when the caller closes the response.
          return client.execute(httpRequest);
      }

	
	/**
	 * Opens the connection, sets the method and headers, and writes any body, but does not read
	 * the reply. The caller must pass the result to getResponseFromConnection, whose
	 * getResponseCode call completes the exchange. Every request property has to be set before
	 * getOutputStream is called, because HttpURLConnection refuses property changes once it is
	 * connected.
	 */
	public HttpURLConnection getResponseAsConnection(HashMap requestObj, boolean isHttps) throws Exception{
		String urlStr = (String)requestObj.get("url");
		String data = (String)requestObj.get("content");
		HttpURLConnection conn = null;
		OutputStreamWriter wr = null;
        FileInputStream fileInputStream = null;
        try{
        		printLogForUrl(urlStr);
        		// Appended after the URL is logged, so the parameter stays out of the log, and
        		// before checkIPBasedURL, so the full URL is checked.
        		if (null != requestObj &&  null != requestObj.get("protected_param")) {
                    urlStr = urlStr + "&" + requestObj.get("protected_param");
                }
        		checkIPBasedURL(urlStr);
        		URL url = new URL(urlStr);
        		HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
                if(httpProxy !=null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
                	
                    java.net.Proxy proxyname = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost").toString(),  Integer.parseInt(httpProxy.get("proxyPort"))));
                    // Authenticator.setDefault is process-wide: once set here, it answers proxy
                    // challenges for every HttpURLConnection in the JVM, not just this one.
                    if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
                        Authenticator.setDefault(HttpClientUtil.getProxyAuthenticator(httpProxy));
                    }
                	conn = (HttpURLConnection) url.openConnection(proxyname);
                	
                }
                else {
                	conn =  (HttpURLConnection) url.openConnection();
                }
        		
                		// Both timeouts default to 20000 ms. A "readTimeOut" entry replaces the
                		// read timeout only when it is an Integer; any other type is ignored,
                		// whereas the HttpClient path casts it.
                		conn.setConnectTimeout(20000);
                		conn.setReadTimeout(20000);
                	if(requestObj!=null && requestObj.containsKey("readTimeOut"))
                	{
                		Object value=requestObj.get("readTimeOut");
		                if (value instanceof Integer) {
		                    int readTimeOutValue = (int) value;
		                    conn.setReadTimeout(readTimeOutValue);
		                }
                	}

                    // Output is enabled for every method, but the stream is opened only when there
                    // is content or an attachment. The JDK's HttpURLConnection turns a GET into a
                    // POST when its output stream is requested, so a GET with content goes out as
                    // POST.
                    conn.setDoOutput(true);
                    String serviceName=(String)requestObj.get("serviceName");
                    String requestType = (String)requestObj.get("requestType");
                	if(requestObj!=null && requestType!=null && requestType.equalsIgnoreCase("POST") ){
                	    conn.setRequestMethod("POST");
                	}
                	else if("PUT".equalsIgnoreCase(requestType)) {
               	    	conn.setRequestMethod("PUT");
               	    }
                    else if(requestObj!=null && requestType!=null && requestType.equalsIgnoreCase("delete")) {
                        conn.setRequestMethod("DELETE");
                    }
                    else if("PATCH".equalsIgnoreCase(requestType)){
                        // setRequestMethod throws ProtocolException for methods outside
                        // HttpURLConnection's built-in list, so PATCH is added to that list first.
                        allowMethods("PATCH");
                        conn.setRequestMethod("PATCH");
                    }
                    else{
                        conn.setRequestMethod("GET");
                    }
			        if(requestObj!=null && requestObj.get("authorization")!=null)
		            {
					    String authorizationData = (String) requestObj.get("authorization");
					    authorizationData = authorizationData.replace(System.getProperty("line.separator"),"");						
					    conn.setRequestProperty  ("Authorization", authorizationData); 
	            	}
			        
			        if(requestObj!=null && requestObj.get("accessToken")!=null)

	            	{
				        String accessToken = (String) requestObj.get("accessToken");
				        if(serviceName!=null && serviceName.equals("Shopify"))
						{
							conn.setRequestProperty  ("X-Shopify-Access-Token", accessToken);
				        }
						else if(serviceName!=null && serviceName.equals("Highrise"))
						{
							conn.setRequestProperty  ("Authorization","Basic "+accessToken);
						}
						else
						{
							conn.setRequestProperty  ("Authorization", "Bearer "+accessToken);
						}
	            	}
			        
				    if(requestObj!=null && "BigStock".equals(requestObj.get("serviceName"))) {
			            	conn.setRequestProperty ("Authorization", "Basic " + requestObj.get("encodedPass"));
			            	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			        }
		            
		            if(requestObj!=null && requestObj.get("api_key") != null){
		     	        String apiKey = (String) requestObj.get("api_key");
		     	        conn.setRequestProperty("api_key", apiKey);
		     	    }
		     	    
		            // This Content-Type overrides the per-service one set just above, unless the
		            // caller's "headers" map or a file attachment sets it again later.
		            if(requestObj!=null && requestObj.get("Content-Type")!=null){
		            	conn.setRequestProperty("Content-Type", (String)requestObj.get("Content-Type"));
		            }else
		            {
				        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		            }
					
					if(requestObj!=null && requestObj.get("headers")!=null){
						JSONObject headerParameters = (JSONObject) requestObj.get("headers");
						Iterator<String> headerParametersItr = headerParameters.keys();
						while (headerParametersItr.hasNext()) {
							String key = headerParametersItr.next();
							String value = headerParameters.getString(key);
							conn.setRequestProperty(key, value);
		                }
				    }
            
                    // Content-Length and the written text both use the platform default charset,
                    // so the declared length matches the bytes sent; for example, "a=é" is 4 bytes
                    // under UTF-8. Opening the output stream connects, so combining content with a
                    // file_attachment makes the later multipart Content-Type call throw
                    // IllegalStateException.
                    if(data!=null){
                        int contentLength = data.getBytes().length;
                        conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
                        try {
                            wr = new OutputStreamWriter(conn.getOutputStream());
                            wr.write(data);
                            wr.flush();
                        }
                        catch(IOException ioe) {
                            logger.log(Level.SEVERE, "I/O Error while connecting to crm server.");
                            throw ioe;
                        }
                    }
                    
                    if(requestObj!=null && requestObj.containsKey("file_attachment")){
		            	JSONObject fileAttachmentObj =  (JSONObject) requestObj.get("file_attachment");
		            	if(fileAttachmentObj.has("file_path")){
		            		String charset = "UTF-8";
		            		if(fileAttachmentObj.has("charset")){
		            			charset = fileAttachmentObj.getString("charset");
		            		}
		            		String filePath = fileAttachmentObj.getString("file_path");
		            		File file =new File(filePath);
		            		// creates a unique boundary based on time stamp
		                    String boundary = Long.toHexString(System.currentTimeMillis());
		                    String crlf = "\r\n";
		                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		                    OutputStream output = conn.getOutputStream();
		                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
		                    writer.append("--" + boundary).append(crlf);
		                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"").append(crlf);
		                    // guessContentTypeFromName returns null for an unknown extension,
		                    // which is then written literally as "Content-Type: null".
		                    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(filePath)).append(crlf);
		                    writer.append(crlf);
		                    writer.flush();
		                    fileInputStream = new FileInputStream(new File(filePath));
		                    // Chunk size follows available(), capped at 10 MiB, and the buffer is
		                    // sized once from the first value. For a file, available() is the
		                    // number of bytes left, so a 25 MiB file goes out as 10, 10 and 5 MiB
		                    // chunks; after that, a zero-length read returns 0 and ends the loop.
		                    // An empty file writes nothing.
		                    int bytesAvailable = fileInputStream.available();
		                    int maxBufferSize = 1024 * 1024 * 10;
		                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
		                    byte[] buffer = new byte[bufferSize];
		                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		                    while (bytesRead > 0) {
		                        output.write(buffer, 0, bytesRead);
		                        bytesAvailable = fileInputStream.available();
		                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
		                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		                    }
		                    output.flush();
		                    // Add another carriage return line feed to signify the end of the file
		                    // and make sure to end writing boundary
		                    writer.append(crlf).flush();
		                    // The closing delimiter is the boundary with a trailing "--", written
		                    // after the CRLF that ends the file part.
		                    writer.append("--" + boundary + "--").append(crlf).flush();
		                    writer.close();
		                    output.close();
		            	}
		            }
                    }catch(Exception e){
                    // Any failure is logged and rethrown after the finally block has closed the
                    // attachment's file stream.
                    logger.log(Level.SEVERE, "Exception while initiating Response >> {0}", new Object[]{e});
                    throw e;
                }
        finally {
            if(fileInputStream != null){
            	try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
		return conn;
	} 
	
	/**
	 * Returns an empty object when readFile gives null, that is, for a path outside the product
	 * root, a missing file or a read error. An existing but empty file gives "", which makes the
	 * JSONObject constructor throw JSONException.
	 */
	public JSONObject readJSONFile(String filePath) throws Exception{
		JSONObject obj = new JSONObject();
		String detailsLine = readFile(filePath);
		if(detailsLine!=null)
		{
			obj = new JSONObject(detailsLine);
		}
		return obj;
	}
	
	/**
	 * Same contract as readJSONFile, for a top-level JSON array.
	 */
	public JSONArray readJSONArrayFile(String filePath) throws Exception{
		JSONArray obj = new JSONArray();
		String detailsLine = readFile(filePath);
		if(detailsLine!=null)
		{
			obj = new JSONArray(detailsLine);
		}
		return obj;
	}
	
	/**
	 * Reports "success" when the file is gone afterwards, whether it was deleted now or never
	 * existed, and "failure" only when delete() returns false or throws.
	 */
	public String deleteFile(String filepath) throws Exception{

		File file = new File(filepath);
		String value="failure";
		try{
		if(file.exists()){ 
		if(file.delete()){
			value="success";
		}
		}
		else{
			value="success";
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return value;		
	}
	
	// makes HttpURLConnection accept extra request methods such as PATCH
	private static void allowMethods(String... methods) {
        // Reads the current static array through Unsafe, merges it with the requested names in a
        // LinkedHashSet that keeps the existing order and drops duplicates, and stores the new
        // array with a volatile write. Adding "PATCH" appends it once, and a second call changes
        // nothing. The change applies to every HttpURLConnection in the JVM.
        try {
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

            // Java 12 and later refuse edits of Field.modifiers and java.net is not open to reflection:
            // the static final array is replaced through sun.misc.Unsafe
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Object base = unsafe.staticFieldBase(methodsField);
            long offset = unsafe.staticFieldOffset(methodsField);

            String[] oldMethods = (String[]) unsafe.getObject(base, offset);
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            methodsSet.addAll(Arrays.asList(methods));
            String[] newMethods = methodsSet.toArray(new String[0]);

            unsafe.putObjectVolatile(base, offset, newMethods);
            
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Only reflection lookup failures become IllegalStateException; other runtime errors
            // propagate unchanged.
            throw new IllegalStateException(e);
        }
    }
	
	/**
	 * Returns null whatever the module.
	 */
	public static String getMaxUDFCount(String module){
		return null;
	}
	
	/**
	 * Maps "project" and "worklog", case-insensitively, to their custom-field title message keys;
	 * any other module, and null, gives null.
	 */
	public String getUDFTitleKey(String module){
		if("project".equalsIgnoreCase(module)){
			return "sdp.admin.project.customfields.title";
		}else if("worklog".equalsIgnoreCase(module)){
			return "sdp.admin.leftnav.WorkLogAdditionalFields";
		}
		return null;
	}
	/**
	 * writing file
	 * @param fileName
	 * @param data
	 * @param rootPath
	 */	
	public void writeFile(String fileName,String data,String rootPath){
		// Writes only when the canonical form of fileName lies under both the product root and
		// rootPath. getCanonicalPath resolves ".." and links, so "root/a/../../x" is judged by
		// where it really points. Otherwise nothing is written and nothing is reported. FileWriter
		// replaces any existing content, and exceptions are printed, not thrown.
		try {
			String canonicalPath = new File(fileName).getCanonicalPath();
			String rootDirpath = new File(rootPath).getCanonicalPath();
				String sdpHomePath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
			if(canonicalPath.startsWith(sdpHomePath) && canonicalPath.startsWith(rootDirpath)) {
				File file=new File(fileName);
				if(!file.exists()){
					file.createNewFile();
				}
				Writer wc = new FileWriter(file);
				wc.flush();
				wc.write(data);
				wc.close();
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * reading file
	 * @param filepath
	 * @return file content
	 */
	public String readFile(String filepath) {
		return readFile(filepath,true);
		
	}

	
    /**
     * Returns null for a null path, for a path whose canonical form is outside the product root,
     * for a missing file, or after a read error; otherwise it returns the full text. With
     * isNewLine, every line including the last gets "\n", so a file holding the lines "a" and "b"
     * reads as "a\nb\n"; without it, the lines run together as "ab".
     */
    public String readFile(String filePath,boolean isNewLine) {
        String inputData = null;
        if(filePath==null) {
        	return inputData;
        }
	   try {
		   String sdpHomePath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
		   logger.log(Level.FINE, "sdpHomePath::::::: - {0}", sdpHomePath);
		   String canonicalFilePath = new File(filePath).getCanonicalPath();
		   logger.log(Level.FINE, "canonicalFilePath::::::: - {0}", canonicalFilePath);
		   if(!canonicalFilePath.startsWith(sdpHomePath)) {
			   logger.log(Level.SEVERE, "filePath validation failed - {0}", canonicalFilePath);	        
			   return inputData;
		   }
		   // FileReader decodes with the platform default charset.
		   BufferedReader br = new BufferedReader(new FileReader(filePath));
		   try {			 
	            StringBuilder sb = new StringBuilder();
	            String line = br.readLine();

	            while (line != null) {
	                sb.append(line);
	                if(isNewLine){
	                	sb.append("\n");
	                }
	                line = br.readLine();
	            }
	            inputData = sb.toString();   
	        }
		    catch(IOException e) {
				logger.log(Level.SEVERE, "I/O exception while reading file-> {0}", filePath);
				e.printStackTrace();
			}
			finally {
				try {
					br.close();
				} catch (IOException ex) {
					logger.log(Level.SEVERE, "I/O exception while reading file-> {0}", filePath);
				}
			}
		}
		catch(FileNotFoundException f) {
			logger.log(Level.SEVERE, "File not found exception while reading file-> {0}", filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputData;
	}
	

    /*
     * Uses two decimal points by default
     */
	public static String getDoubleAsString(Double d) {
    	return getDoubleAsString(d, 2);
	}

	/**
	 * A null value prints as zero. The pattern always has at least two decimals and gains one '0'
	 * per place above two. So (3.14159, 4) uses "#0.0000" and gives "3.1416", while (1.5, 0) still
	 * gives "1.50". There is no grouping, so 1234.5 gives "1234.50". DecimalFormat takes its
	 * symbols from the default locale, so the decimal separator can be a comma.
	 */
	public static String getDoubleAsString(Double d, int numOfDecPoints) {
    	if(d == null) {
    		d = new Double(0);
    	}

    	String pattern = "#0.00";

    	while(numOfDecPoints > 2) {
    		pattern += "0";
    		numOfDecPoints--;
    	}

    	DecimalFormat df = new DecimalFormat(pattern);
    	return df.format(d);
	}
	
	/**
	 * The number of decimals comes from ServiceDeskUtil's global setting and is applied as in
	 * getDoubleAsString, so a setting below two still gives two decimals.
	 */
	public static String getDoubleAsStringBasedOnGlobalConfig(Double d) throws Exception {
        
        int numOfDecPoints = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
    	
        return getDoubleAsString(d, numOfDecPoints);
	}
	
	/**
	 * Deletes every regular file directly inside filePath whose name is not a key of fileObj;
	 * subdirectories and their contents are left alone. The result is true even when the directory
	 * does not exist or a delete fails.
	 */
	public static boolean deleteDirectory(String filePath,JSONObject fileObj) {
		File directory = new File(filePath);
		
		// Check if the directory exists
		if (directory.exists()) {
			// Get all files in the directory
			File[] files = directory.listFiles();
			
			// If the file list is not null
			if (null!=files) {
				for (int i=0; i< files.length; i++) {
					if(!files[i].isDirectory()) {
						String file = files[i].getName();
						if(!fileObj.has(file)) {
							files[i].delete();
						}
					}
				}
			}
		} 
		
		
		// Only files not listed in fileObj are removed; the directory itself is kept
		return true;
	}
	
	public boolean isExecutorFileExist(String executorFileName) throws Exception {
		try {
			// The product root directory is concatenated with "integration" without a separator in
			// between, so getRootDir must end with one. Any exception yields false.
			String basePath = SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"custom_scripts"+File.separator+"executor_files";
			return isFileExist(executorFileName, basePath);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Checks for an exact, case-sensitive match among the regular files directly in path. A
	 * missing or unreadable directory makes listFiles return null, and the resulting
	 * NullPointerException is caught, so the answer is false.
	 */
	public boolean isFileExist(String fileName, String path) throws Exception {
		try {
			String existingFile;
			File folder = new File(path);
			File[] listOfFiles = folder.listFiles(); 
			 for (File file : listOfFiles) {
		            if (file.isFile()) {
		            	existingFile = file.getName();
		                    if(existingFile.equals(fileName)) {
		                    	return true;
		                    }
		            }
		        }
			return false; 
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads through readFile, so the content keeps a "\n" after each line, and it is null, not "",
	 * when the file is missing or lies outside the product root.
	 */
	public String getExecutorFileContent(String executorFile) throws Exception {
		String fileContent = "";
		try {
			String filePath = SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"custom_scripts"+File.separator+"executor_files"+File.separator+executorFile;
			fileContent = readFile(filePath);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return fileContent;
	}
	
	
	/**
	 * Posts one file as multipart form data over the HttpURLConnection stack, sending userPass
	 * verbatim as the Authorization header together with an extra no-check token header. Success
	 * means the reply parses as a JSON array whose first object has a "created" key. Any other
	 * reply, an error-status body or an exception gives false.
	 */
	public boolean sendPostMultiPartData(String url, String filePath,  String userPass, boolean isHttps)
	{
		try
		{
			JSONObject fileAttachmentObj = new JSONObject();
			fileAttachmentObj.put("file_path", filePath);
			HashMap hmpConnectionDetails = new HashMap();
			hmpConnectionDetails.put("file_attachment", fileAttachmentObj);
			hmpConnectionDetails.put("ishttps",isHttps);
			hmpConnectionDetails.put("url",url);
			hmpConnectionDetails.put("requestType","POST");
			JSONObject headers = new JSONObject();
			headers.put("X-Atlassian-Token","no-check");
			headers.put("Authorization",userPass);
			hmpConnectionDetails.put("headers",headers);
			
			String result = (String)getResponseObject(hmpConnectionDetails);	
			JSONArray obj = new JSONArray(result);	
			if(obj.getJSONObject(0).has("created"))
			{
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Valid names are non-empty, contain no space-separated parts, and end in ".txt" or ".TXT". So
	 * "run.txt" passes, while "my run.txt" and "run.Txt" fail. A null name throws
	 * NullPointerException.
	 */
	public boolean isValidExecutorFile(String executorFile) {
		boolean isValid = false;
		if(!executorFile.isEmpty() && executorFile.split(" ").length <=1) {
			if((executorFile.endsWith(".txt") || executorFile.endsWith(".TXT"))) {
				isValid = true;
			}
		} else {
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Builds one AdminAuditHistory row and adds it to dataObject, which is returned for chaining.
	 * IP address and user agent come from the request map's "IP" and "useragent" entries when the
	 * map is given. ENTITYID is read from the row getRow returns for tableName, and SITEID is
	 * copied only when that row has a non-null SITEID column.
	 */
	public DataObject addDetailsToAdminAuditHistory(Map<String,Object> request,DataObject dataObject, String operation,String entity, String tableName, String entityColumnId,String module)throws Exception {
		Row historyRow = new Row("AdminAuditHistory");
		 
		Long operationOwnerId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		
		if(request!= null) {
		Object ip = request.get("IP");
        Object userAgent = request.get("useragent");
        historyRow.set("IPADDRESS", ip);
        historyRow.set("USERAGENT", userAgent);
		}
		
		if(dataObject.containsTable(tableName)) {
			historyRow.set("ENTITYID", dataObject.getRow(tableName).get(entityColumnId));
			if(dataObject.getRow(tableName).getColumns().contains("SITEID") && dataObject.getRow(tableName).get("SITEID") != null){
				historyRow.set("SITEID", dataObject.getRow(tableName).get("SITEID"));
			}
		}
		
		long operationTime = System.currentTimeMillis();
		historyRow.set("ENTITY", entity);
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONOWNERID", operationOwnerId);
		historyRow.set("OPERATIONTIME", operationTime);
		
		if(module != null) {
	        historyRow.set("MODULE", module);
	    }
		
		dataObject.addRow(historyRow);
		
		return dataObject;
	}
	
	/**
	 * Adds AdminAuditHistoryDiff rows linked to the HISTORYID of the history row already in
	 * dataObject. "add" records the entity column's current value, and any operation other than
	 * "add" or "edit" records its previous value; in both cases a TEMPLATENAME column is reported
	 * as "request_template". "edit" walks the pending operations of dataObject and compares each
	 * changed column of rows from tableName.
	 */
	public DataObject addDiffToAdminAuditHistoryDiff(DataObject dataObject, String operation, String tableName, String entityColumnName, boolean isVerticalDataInDB) throws Exception{
		if(operation.equalsIgnoreCase("add")){
			Row diffRow = new Row("AdminAuditHistoryDiff");
			diffRow.set("HISTORYID", dataObject.getRow("AdminAuditHistory").get("HISTORYID"));
			
			if(entityColumnName.equalsIgnoreCase("TEMPLATENAME")){
				diffRow.set("COLUMNNAME","request_template");
			} else {
				diffRow.set("COLUMNNAME",entityColumnName);
			}
			
			diffRow.set("CURRENT_VALUE", dataObject.getRow(tableName).get(entityColumnName));
			dataObject.addRow(diffRow);
			
			return dataObject;
		} else if(operation.equalsIgnoreCase("edit")){
			List actionList = dataObject.getOperations();
			int length = actionList.size();
			for(int i=0; i<length; i++){
				ActionInfo ai = (ActionInfo) actionList.get(i);
				Row modifiedRow = ai.getValue();
				
				if(modifiedRow.getTableName().equals(tableName)){
					List changedIndices = modifiedRow.getChangedColumnIndices();
					List columnList = modifiedRow.getColumns();
					if(changedIndices != null && columnList != null){
						int length1 = changedIndices.size();
						
						for(int j =0; j<length1; j++){
							Integer changedColumn = (Integer) changedIndices.get(j);
							Object currentValue = modifiedRow.get(changedColumn.intValue());
							Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());
							String colName;
							
							// For vertically stored data, the name is the row's PARAMETER value.
							// Otherwise the changed index, a 1-based position as taken by get and
							// getOriginalValue, is shifted by one to read the 0-based column list.
							if(isVerticalDataInDB){
								colName = modifiedRow.getString("PARAMETER");
							}else{
								colName = (String)columnList.get(changedColumn.intValue()-1);
							}
							
							// exclude help text fields when either field is updated 
							if(!(colName.equalsIgnoreCase("TECHNICIAN_HELP_TEXT") || colName.equalsIgnoreCase("HELP_TEXT") )){
								// Null to a non-empty value records only CURRENT_VALUE, and a
								// non-empty value to null records only PREV_VALUE. Two non-null
								// values record both unless they are equal ignoring case, so
								// "Open" to "open" adds nothing, while "" to "x" adds a row with
								// both values.
								if(oldValue == null && currentValue != null && !(currentValue.toString().equals(""))){
									Row diffRow = new Row("AdminAuditHistoryDiff");
									diffRow.set("HISTORYID", dataObject.getRow("AdminAuditHistory").get("HISTORYID"));
									diffRow.set("COLUMNNAME", colName);
									diffRow.set("CURRENT_VALUE", currentValue);
									dataObject.addRow(diffRow);
								} else if(oldValue != null && currentValue == null && !(oldValue.toString().equals(""))){
									Row diffRow = new Row("AdminAuditHistoryDiff");
									diffRow.set("HISTORYID", dataObject.getRow("AdminAuditHistory").get("HISTORYID"));
									diffRow.set("COLUMNNAME", colName);
									diffRow.set("PREV_VALUE", oldValue);
									dataObject.addRow(diffRow);
								}
								
								
								if(oldValue != null && currentValue != null && !oldValue.toString().equalsIgnoreCase(currentValue.toString())){
									Row diffRow = new Row("AdminAuditHistoryDiff");
									diffRow.set("HISTORYID", dataObject.getRow("AdminAuditHistory").get("HISTORYID"));
									diffRow.set("COLUMNNAME", colName);
									diffRow.set("PREV_VALUE", oldValue);
									diffRow.set("CURRENT_VALUE", currentValue);
									dataObject.addRow(diffRow);
								}
							}
						}
					}
				}
			}
		} else {
			// Every other operation, for example "delete", records the value the row holds for
			// entityColumnName as PREV_VALUE.
			Row prevRow = dataObject.getRow(tableName);
			
			Row diffRow = new Row("AdminAuditHistoryDiff");
			diffRow.set("HISTORYID", dataObject.getRow("AdminAuditHistory").get("HISTORYID"));
			
			if(entityColumnName.equalsIgnoreCase("TEMPLATENAME")){
				diffRow.set("COLUMNNAME","request_template");
			} else {
				diffRow.set("COLUMNNAME",entityColumnName);
			}

			
			diffRow.set("PREV_VALUE", prevRow.get(entityColumnName));
			dataObject.addRow(diffRow);
		}
		
		return dataObject;
	}	
	
	/**
	 * Whitespace-only text counts as empty, so "  " gives true and " - " gives false; the dash is
	 * tested explicitly after trimming.
	 */
	public static boolean isEmpty(String text) {
		
		// a null string is empty
		if(text == null) {
			return true;
		}
		text= text.trim();
		if("-".equals(text)) {
			return false;
		}
		boolean isEmpty = text.isEmpty();
		return isEmpty; 
	}

	/**
	 * Shorthand that looks the flag up under the "configuration" category.
	 */
	public Boolean isConfigSupported(String config, String entityName, String fieldName) throws Exception{
		return isConfigSupported(config, "configuration", entityName, fieldName);
	}

	/**
	 * A direct key decides first: its boolean value is returned, and a value that is neither a
	 * boolean nor "true"/"false" text throws JSONException. Otherwise, when the category holds a
	 * JSONArray, the answer is whether it lists config. A category of any other type gives false,
	 * and a missing category makes get throw JSONException.
	 */
	public Boolean isConfigSupported(String config, String category, String entityName, String fieldName) throws Exception{
		JSONObject configJSON = SDConfigurationUtil.getSubEntityConfigurations(entityName, fieldName);

		if(configJSON.has(config)) {
			return ((Boolean)configJSON.getBoolean(config)) == true;
		}else if(configJSON.get(category) instanceof JSONArray) {
			JSONArray arr = (JSONArray) configJSON.getJSONArray(category);
			if(arr.toList().contains(config)){
				return true;
			}else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Optionally narrows cri to the users-list criteria of the module named by the request path's
	 * first token. It then merges in any rule stored under config for the sub-entity, converted to
	 * Criteria by refEntity's handler. When config is absent or JSON null, cri comes back with
	 * only the optional merge. includeCMCriteria must not be null, because it is unboxed.
	 */
	public Criteria getCriteriaFromConfig(String config, String entityName, String fieldName, Entity refEntity, Criteria cri, APIRequest apiRequest, Boolean includeCMCriteria, ArrayList<Join> joins) throws Exception {

			if (includeCMCriteria) {
				cri = SDPAPIUtil.mergeCriteria(cri, SDModuleUtil.getUsersListCriteria(apiRequest, Entity.getByPath("/" + apiRequest.firstTokenInPath).getName()));
				// The two PortalUsers joins are added unless all three of these hold: an SCP
				// license, fieldName "tasks" or "worklogs", and config "owner_criteria".
				if((!ServiceDeskUtil.isSCPLicense() ||((!"tasks".equals(fieldName) && !"worklogs".equals(fieldName))||!"owner_criteria".equals(config)))) {
					addJoinIfnotExist(joins, new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
					addJoinIfnotExist(joins, new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
				}
			}

			JSONObject configJSON = SDConfigurationUtil.getSubEntityConfigurations(entityName, fieldName);

			if (configJSON.has(config) && configJSON.get(config) != JSONObject.NULL) {
				JSONArray configCriteria = configJSON.getJSONArray(config);
				Rule rule = RuleParser.getRule(configCriteria, new EntityRuleValidator(refEntity, null));
				DefaultEntityHandler refEntityHandler = (DefaultEntityHandler) refEntity.getHandlerInstance();
				return SDPAPIUtil.mergeCriteria(cri, refEntityHandler.getCriteria(rule, null));
			}
			return cri;
	}

	/**
	 * Duplicates are detected with List.contains, that is, with Join.equals; when the list is null
	 * the join is dropped.
	 */
	public void addJoinIfnotExist(ArrayList<Join> joins, Join join) {
		if (joins != null && !joins.contains(join)) {
			joins.add(join);
		}
	}

	/**
	 * For each entity, makes the worklogs "configuration" array list each flag when its Boolean is
	 * true and drop it when false, then saves the whole sub-entity configuration. Adding uses put
	 * on the array already held by subentityUserConf, so it needs no re-put. Removing builds a
	 * filtered copy and puts it back under "configuration". Null Booleans throw on unboxing.
	 */
	public void updateEntityConfiguration(String[] entityList, Boolean include_nonoperational_hours, Boolean autofill_startend_time) throws Exception{
		for (String entity: entityList) {
			JSONObject subentityUserConf = SDConfigurationUtil.getSubEntityConfigurations(entity, "worklogs");
			JSONArray configurationArray = subentityUserConf.getJSONArray("configuration");
			String [] fields = new String [] {"include_nonoperational_hours" ,"autofill_startend_time"};
			for(String fieldName: fields) {
				Boolean value =  fieldName.equals("include_nonoperational_hours") ? include_nonoperational_hours: autofill_startend_time; 
				if(value && !configurationArray.toList().contains(fieldName)){
					configurationArray.put(fieldName);
				}else if(!value && configurationArray.toList().contains(fieldName)){
					configurationArray = (JSONArray)configurationArray.toList().stream().filter(item -> !item.equals(fieldName)).collect(JSONArray::new, JSONArray::put, JSONArray::put);
					subentityUserConf.put("configuration", configurationArray);
				}
			}
			SDConfigurationUtil.updateSubEntityConfigurations((SDModule) Entity.getByName(entity), "worklogs", subentityUserConf);
		}
	}

	/**
	 * Runs the list API for the entity. Only when the final status is SUCCESS does it return the
	 * "id" of each allowed-value entry that has one, parsed as a Long; otherwise the list is
	 * empty. A non-numeric id throws NumberFormatException.
	 */
	public List<Long> getUserList(String entity, String reqPath, JSONObject listInfo) throws Exception {
		APIRequest apireq = SDPAPIUtil.invokeListAPICall(entity, listInfo, reqPath, null, true, true);
		List<Long> userList = new ArrayList<>();
		if(apireq.result.er.getFinalStatus() == MessageType.SUCCESS){
			userList = ((AllowedValues) apireq.result.er).get().stream()
					.filter(user -> user.containsKey("id"))
					.map(mention -> Long.parseLong(mention.get("id")))
					.collect(Collectors.toList());
		}
		return userList;
	}

}
