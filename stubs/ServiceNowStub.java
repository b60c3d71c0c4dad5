/*
 * Stand-in for the ServiceNow server: no instance can be had here. It serves the incident table's
 * SOAP calls that SOAPClient makes (insert and getRecords) from an in-memory table, behind HTTP Basic
 * credentials. Start: java stubs/ServiceNowStub.java PORT USER:PASSWORD [USER:PASSWORD...]
 * (PORT 0 takes a free one); it prints the endpoint it listens on.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceNowStub {
	static final Pattern TERM = Pattern.compile("([a-z0-9_.]+) ?(!=|=|NOT IN|IN)(.*)");
	/**
	 * Incidents live only in this list, so the table is empty at each start and is lost when the
	 * process ends, unlike a ServiceNow instance, which keeps records in its database.
	 */
	static final List<Map<String, String>> incidents = new ArrayList<>();
	static final Set<String> credentials = new HashSet<>();

	public static void main(String[] args) throws Exception {
		credentials.addAll(Arrays.asList(args).subList(1, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ServiceNowStub::handle);
		server.start();
		System.out.println("ServiceNow stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/incident.do?SOAP");
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		try (exchange) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String given = auth != null && auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
			if (!credentials.contains(given)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ServiceNow stand-in\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String user = given.split(":")[0];
			int status = 200;
			String reply;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element body = children(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement()).stream()
						.filter(e -> e.getLocalName().equals("Body")).findFirst().orElseThrow();
				Element operation = children(body).get(0);
				Map<String, String> fields = new LinkedHashMap<>();
				for (Element field : children(operation)) fields.put(field.getLocalName(), field.getTextContent());
				if (operation.getLocalName().equals("insert")) reply = insert(fields, user);
				else if (operation.getLocalName().equals("getRecords")) reply = getRecords(fields);
				else throw new IllegalArgumentException("unknown operation " + operation.getLocalName());
			} catch (Exception e) {
				status = 500;
				reply = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></SOAP-ENV:Fault>";
			}
			byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
	}

	static String insert(Map<String, String> record, String user) {
		record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
		record.put("number", String.format("INC%07d", incidents.size() + 1));
		record.put("sys_created_by", user);
		record.putIfAbsent("active", "true");
		record.putIfAbsent("state", "1");
		incidents.add(record);
		return "<insertResponse xmlns=\"http://www.service-now.com/incident\">" + xml(Map.of("sys_id", record.get("sys_id"), "number", record.get("number"))) + "</insertResponse>";
	}

	static String getRecords(Map<String, String> request) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> record : incidents) {
			boolean match = !request.containsKey("sys_domain") || request.get("sys_domain").equals(record.get("sys_domain"));
			for (String term : request.getOrDefault("__encoded_query", "").split("\\^")) {
				if (term.isEmpty()) continue;
				Matcher m = TERM.matcher(term);
				// Only =, !=, IN and NOT IN terms joined by ^ are understood here, and any other
				// term becomes a fault, whereas ServiceNow encoded queries also accept operators
				// such as LIKE and STARTSWITH.
				if (!m.matches()) throw new IllegalArgumentException("bad query term " + term);
				String value = record.getOrDefault(m.group(1).replace(".user_name", ""), "");
				match &= switch (m.group(2)) {
					case "=" -> value.equals(m.group(3));
					case "!=" -> !value.equals(m.group(3));
					case "IN" -> Arrays.asList(m.group(3).split(",")).contains(value);
					default -> !Arrays.asList(m.group(3).split(",")).contains(value);
				};
			}
			if (match) rows.add(new LinkedHashMap<>(record));
		}
		if (request.containsKey("__order_by")) rows.sort(Comparator.comparing(r -> r.getOrDefault(request.get("__order_by"), "")));
		int first = Integer.parseInt(request.getOrDefault("__first_row", "0"));
		int last = Integer.parseInt(request.getOrDefault("__last_row", String.valueOf(rows.size())));
		int from = Math.min(first, rows.size());
		rows = rows.subList(from, Math.max(from, Math.min(last, rows.size())));
		if (request.containsKey("__limit")) rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(request.get("__limit"))));
		List<String> excluded = Arrays.asList(request.getOrDefault("__exclude_columns", "").split(","));
		StringBuilder reply = new StringBuilder("<getRecordsResponse xmlns=\"http://www.service-now.com/incident\">");
		for (Map<String, String> row : rows) {
			row.keySet().removeAll(excluded);
			reply.append("<getRecordsResult>").append(xml(row)).append("</getRecordsResult>");
		}
		return reply.append(rows.isEmpty() ? "<getRecordsResult/>" : "").append("</getRecordsResponse>").toString();
	}

	static String xml(Map<String, String> fields) {
		StringBuilder out = new StringBuilder();
		fields.forEach((name, value) -> out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
		return out.toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static List<Element> children(Node parent) {
		List<Element> elements = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e) elements.add(e);
		return elements;
	}
}
