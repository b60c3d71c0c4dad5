package com.jalbetec.servicenow.test;

/**
 * Makes one SOAPClient call, chosen by the arguments, and prints what it returns:
 * login USER PASS | tickets USER PASS open|closed | create USER PASS SHORT_DESCRIPTION COMMENTS
 */
public class Example{
	public static void main(String[] args) throws Exception {
		SOAPClient client					= new SOAPClient();
		switch(args[0]){
			case "login":	System.out.println(client.authenticatLogin(args[1], args[2]));							break;
			case "tickets":	System.out.println(client.getTickets(args[1], args[2], args[3].equals("open")));		break;
			case "create":	System.out.println(client.createIncident(args[1], args[2], args[3], args[4]));			break;
			default:		System.err.println("usage: login USER PASS | tickets USER PASS open|closed | create USER PASS SHORT_DESCRIPTION COMMENTS");
		}
	}
}
