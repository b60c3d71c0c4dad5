/*
 * Builds SOAP requests for a table endpoint, sends them with basic authentication, and returns
 * either a login verdict or the reply XML. Each public method first stores the caller's
 * credentials in the thread-local userId and password. It then applies proxy settings if enabled,
 * installs the shared Authenticator as the JVM default, and sets an explicit Authorization header
 * before building the body. Reads send a getRecords body with row bounds and optional filter
 * elements, while createIncident sends an insert body. getTickets and createIncident pass the
 * message to getSoapReply, while authenticatLogin makes its own call. The other settings are plain
 * static fields, so a change made by one caller affects every later call in the JVM.
 */
package com.jalbetec.servicenow.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

public class SOAPClient{
	static String targetTable		 		= "incident";
	/**
	 * Read once when the class initializes; targetTable is already set because it is declared
	 * earlier, but changing targetTable later does not change this URL.
	 */
	static private final String endpoint		 			= System.getProperty("servicenow.endpoint", "https://sandbox.example/"+targetTable+".do?SOAP");
	static boolean debug			 			= true;
	static boolean useProxy		 			= false;
	static String proxyHost		 			= "proxy.example";
	static String proxyPort		 			= "81";
	/**
	 * Built at class initialization, like endpoint, so it keeps the targetTable value from that
	 * moment.
	 */
	static String nameSpace		 			= "http://www.service-now.com/"+targetTable;
	/**
	 * Comma-separated column names that getTickets sends as __exclude_columns whenever the value
	 * is non-empty.
	 */
	static String columnsExcluded 			= "sys_id,sys_created_by,sys_created_on,sys_mod_count,sys_updated_by,sys_updated_on";
	static boolean useFormView		 		= false;
	static String formView					= "Mobile";
	static String orderBy					= "";
	static int recordsPerQuery				= 100;
	static boolean getAllData				= false;
	/**
	 * Populate user Info to be used across various functions within the class
	 */
	static ThreadLocal<String> userId		= ThreadLocal.withInitial(() -> "api_user");
	/**
	 * Thread-local, so credentials set by one thread are not seen by another; a thread that never
	 * calls a public method sees these initial values.
	 */
	static ThreadLocal<String> password		= ThreadLocal.withInitial(() -> "PASSWORD_PLACEHOLDER");
	/**
	 * An empty value means no sys_domain element is added to getRecords or insert bodies.
	 */
	static String sysDomain					= "";

	/**
	 * This defines the level of data that is of interest from the Service Now XML reply
	 * levelOneTargetNode denotes what operation is being performed (update, insert, delete, getRecords)
	 * levelTwoTargetNode gives child level needed (incident, change_request, sysapproval_approver, etc.)
	 */
	static String levelOneTargetNode 		= "getRecordsResponse";
	static String levelTwoTargetNode 		= "getRecordsResult";
	
	/**
	 * Variables to control service now query execution 
	 */
	static String encodedQuery				= "active=true^state!=6^caller_id.user_name=jdoe";
	/**
	 * Sent as __first_row and __last_row in every getRecords body; with the defaults, each request
	 * asks for rows 0 through 20.
	 */
	static int resultRecordStart			= 0;
	static int resultRecordEnd				= 20;
	
	/**
	 * This is defined to work with server - client authentication. 
	 * Service Now authenticates the XML invocation with basic authentication
	 */
    static Authenticator myAuth 					= new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(userId.get(),password.get().toCharArray());
        }
    };
	
	/**
	 * Serializes the given SOAP message to an XML string
	 * @param msg the message to serialize
	 * @return the message as XML text
	 * @throws SOAPException
	 * @throws IOException
	 */
	private static String getXmlFromSOAPMessage(SOAPMessage msg) throws SOAPException, IOException {
		// writeTo serializes the whole envelope into memory, and the bytes are then decoded as
		// UTF-8.
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();            
		msg.writeTo(byteArrayOS);
		return new String(byteArrayOS.toByteArray(), StandardCharsets.UTF_8);
	}
	/**
	 * The proxy values are set as JVM-wide system properties only when useProxy is true, and
	 * nothing here clears them afterward.
	 */
	private static void useProxy(){
		if(useProxy){
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", proxyPort);
			System.setProperty("https.proxyHost", proxyHost);
			System.setProperty("https.proxyPort", proxyPort);
			if(debug) System.out.println("Set proxy for this transaction: "+proxyHost+":"+proxyPort);
		}
	}
	
	/**
	 * Returns the response XML, or an empty string on a SOAP fault, a serialization error or any
	 * exception from the call; callers cannot tell these cases apart.
	 */
	private static String getSoapReply(SOAPMessage message) throws SOAPException {
		SOAPConnectionFactory soapConnectionFactory= SOAPConnectionFactory.newInstance();
		SOAPConnection connection=soapConnectionFactory.createConnection();
		try {
			SOAPMessage response=connection.call(message, endpoint);
			SOAPBody  responseBody = response.getSOAPBody();

			if (responseBody.getFault() != null) {
				SOAPFault sf = responseBody.getFault();
				System.out.println( "server returned a fault : "  + sf.getFaultCode() + " " + sf.getFaultString() );			
				return "";
			}
			else {
				try{
					// In debug mode this prints the outgoing request, not the response.
					if(SOAPClient.debug) System.out.println(getXmlFromSOAPMessage(message));
					return getXmlFromSOAPMessage(response);
				}catch (IOException e){
					e.printStackTrace();
					return "";
				}
			}
		} catch( Exception e ) {
			System.out.println("Connection error: "+e.getMessage());          
			e.printStackTrace();
			return "";
		} finally {
			connection.close();
		}
	}
	/**
	 * Sends a getRecords request for at most one row and treats any non-empty result as a
	 * successful login.
	 */
	public boolean authenticatLogin(String user, String pass) throws SOAPException {
		SOAPClient.userId.set(user);
		SOAPClient.password.set(pass);
		Boolean validLogin					= false;
		useProxy();
		// Registers the credentials as the JVM-wide default authenticator
		Authenticator.setDefault(this.myAuth);
		SOAPMessage message					= MessageFactory.newInstance().createMessage();
		// Sends the caller's own credentials: the JDK would resend the first ones the Authenticator gave
		message.getMimeHeaders().setHeader("Authorization", "Basic "+Base64.getEncoder().encodeToString((user+":"+pass).getBytes(StandardCharsets.UTF_8)));
		SOAPHeader  header					= message.getSOAPHeader();
		// Removing the header leaves an envelope that contains only the body.
		header.detachNode();
		SOAPEnvelope envelope 				= message.getSOAPPart().getEnvelope();
		// Adds a plain attribute named namespace to the envelope; it is not an xmlns declaration.
		envelope.setAttribute("namespace",nameSpace);
		SOAPBody body 						= message.getSOAPBody();
		// The QName has no namespace URI, so the operation element is unqualified.
		QName bodyName 						= new QName("getRecords");
		SOAPBodyElement bodyElement 		= body.addBodyElement(bodyName);
		SOAPElement symbol					= bodyElement.addChildElement("__first_row");
		symbol.addTextNode(Integer.toString(SOAPClient.resultRecordStart));
		symbol								= bodyElement.addChildElement("__last_row");
		symbol.addTextNode(Integer.toString(SOAPClient.resultRecordEnd));
		symbol								= bodyElement.addChildElement("__limit");
		// Asking for one row keeps the reply small, since only its emptiness matters.
		symbol.addTextNode(Integer.toString(1));
		
		SOAPConnectionFactory soapConnectionFactory= SOAPConnectionFactory.newInstance();
		SOAPConnection connection=soapConnectionFactory.createConnection();
		try {
			SOAPMessage response=connection.call(message, endpoint);
			SOAPBody  responseBody = response.getSOAPBody();
			// A fault leaves validLogin false.
			if (responseBody.getFault() != null) {
				SOAPFault sf = responseBody.getFault();
				System.out.println( "server returned a fault : "  + sf.getFaultCode() + " " + sf.getFaultString() );			
			}
			else {
				try{
					String SOAPReply=getXmlFromSOAPMessage(response);
					// An empty result element means the login returned no records
					if(!SOAPReply.contains("<getRecordsResult/>")) validLogin					=true;
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			connection.close();
		}
        // Stays false after a fault, a serialization error, any call exception, or an empty
        // result.
        return validLogin;
	}
	/**
	 * Returns the getRecords reply XML for tickets whose caller is the given user, or an empty
	 * string if the request fails.
	 */
	public String getTickets(String user,String pass,Boolean open) throws SOAPException {
		SOAPClient.userId.set(user);
		SOAPClient.password.set(pass);
		// This local variable hides the static encodedQuery field. For user jdoe with open true it
		// yields "caller_id.user_name=jdoe^active=true^stateNOT IN6,3,7", and with open false it
		// yields "caller_id.user_name=jdoe^active=true^state IN6,3,7".
		String encodedQuery = "caller_id.user_name="+user+"^active=true^state"+((open)?"NOT":"")+" IN6,3,7";
		/**
		 * List fields you want to exclude from the resulting search
		 * This, of course, helps minimize size of returned XML
		 */
		useProxy();
		// Registers the credentials as the JVM-wide default authenticator
		Authenticator.setDefault(this.myAuth);
		SOAPMessage message					= MessageFactory.newInstance().createMessage();
		message.getMimeHeaders().setHeader("Authorization", "Basic "+Base64.getEncoder().encodeToString((user+":"+pass).getBytes(StandardCharsets.UTF_8)));
		SOAPHeader  header					= message.getSOAPHeader();
		header.detachNode();
		SOAPEnvelope envelope 				= message.getSOAPPart().getEnvelope();
		envelope.setAttribute("namespace",nameSpace);
		if(debug) System.out.println("Set namespace to: "+nameSpace);
		
		SOAPBody body 						= message.getSOAPBody();
		QName bodyName 						= new QName("getRecords");
		SOAPBodyElement bodyElement 		= body.addBodyElement(bodyName);
		SOAPElement symbol					= bodyElement.addChildElement("__first_row");	
		symbol.addTextNode(Integer.toString(SOAPClient.resultRecordStart));
		
		symbol								= bodyElement.addChildElement("__last_row");
		symbol.addTextNode(Integer.toString(SOAPClient.resultRecordEnd));
		
		// The query is built just above and is never empty, so __encoded_query is always sent.
		if(!encodedQuery.isEmpty()) {
			symbol							= bodyElement.addChildElement("__encoded_query");
			symbol.addTextNode(encodedQuery);
		}
		// Adds the domain when one is configured
		if(!SOAPClient.sysDomain.isEmpty()){
			symbol							= bodyElement.addChildElement("sys_domain");
			symbol.addTextNode(SOAPClient.sysDomain);
		}

		// orderBy defaults to empty, so no __order_by element is sent unless the field is changed.
		if(!SOAPClient.orderBy.isEmpty()){
			symbol							= bodyElement.addChildElement("__order_by");
			symbol.addTextNode(orderBy);
		}

		if(!SOAPClient.columnsExcluded.isEmpty()){
			symbol							= bodyElement.addChildElement("__exclude_columns");
			symbol.addTextNode(SOAPClient.columnsExcluded);
		}
		// An empty string here means a fault or a failed call, not an empty result set.
		String FilteredReply				= getSoapReply(message);
		if(debug) System.out.println(FilteredReply);
		return FilteredReply;
	}
	/**
	 * Sends an insert with the given short description and comments, contact_type fixed to
	 * self-service and caller_id set to the login name, then returns the reply XML or an empty
	 * string.
	 */
	public String createIncident(String user,String pass,String short_description,String comments) throws SOAPException {
		SOAPClient.userId.set(user);
		SOAPClient.password.set(pass);
		useProxy();
		// Registers the credentials as the JVM-wide default authenticator
		Authenticator.setDefault(this.myAuth);
		SOAPMessage message					= MessageFactory.newInstance().createMessage();
		message.getMimeHeaders().setHeader("Authorization", "Basic "+Base64.getEncoder().encodeToString((user+":"+pass).getBytes(StandardCharsets.UTF_8)));
		SOAPHeader  header					= message.getSOAPHeader();
		header.detachNode();
		SOAPEnvelope envelope 				= message.getSOAPPart().getEnvelope();
		envelope.setAttribute("namespace",nameSpace);
		if(debug) System.out.println("Set namespace to: "+nameSpace);
		
		SOAPBody body 						= message.getSOAPBody();
		QName bodyName 						= new QName("insert");
		SOAPBodyElement bodyElement 		= body.addBodyElement(bodyName);
		SOAPElement symbol                  = bodyElement.addChildElement("short_description");
		symbol.addTextNode(short_description);
		symbol								= bodyElement.addChildElement("comments");
		symbol.addTextNode(comments);     
		symbol                              = bodyElement.addChildElement("contact_type");
		symbol.addTextNode("self-service");     
		symbol                              = bodyElement.addChildElement("caller_id");
		symbol.addTextNode(user);
		
		// Adds the domain when one is configured
		if(!SOAPClient.sysDomain.isEmpty()){
			symbol							= bodyElement.addChildElement("sys_domain");
			symbol.addTextNode(SOAPClient.sysDomain);
		}
		// Unlike getTickets, the reply is not printed in debug mode, although getSoapReply still
		// prints the request.
		String FilteredReply				= getSoapReply(message);
		return FilteredReply;
	}
}
