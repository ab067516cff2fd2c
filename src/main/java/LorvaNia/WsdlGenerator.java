/*
 * Builds a WSDL document as one string by appending fixed markup around names derived from the
 * operation. generate cleans the operation name once and reuses it for every element, message,
 * port type, binding, service and port, so all those names agree with each other. appendElements
 * fills both the request element and each response row from column lists, and toXmlName keeps
 * every generated name valid in XML. No state is kept between calls.
 */
package LorvaNia;

import java.util.Vector;

/**
 * Describes an operation as a SOAP service (WSDL 1.1, document/literal). The request element
 * holds the columns and inputs, the response element one row element per result, holding the
 * columns and outputs.
 */
public class WsdlGenerator {
	/**
	 * Known XML Schema type names, each with a comma before and after, so that a lookup of "," +
	 * type + "," matches whole names only; "int" does not match inside "integer".
	 */
	private static final String TYPES = ",string,boolean,int,integer,long,short,byte,double,float,decimal,date,time,dateTime,base64Binary,";

	public String generate(OperationInfo info, DataItem requestItem) {
		String op = toXmlName(info.getOperationName());
		// The target namespace is a fixed prefix followed by the cleaned operation name, so each
		// operation gets its own namespace; it also begins the soapAction below.
		String ns = "http://www.acme.example/ns?RsbOps/v2/wsdl/" + op;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
		sb.append(" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"").append(ns).append("\" targetNamespace=\"").append(ns).append("\">\n");
		// The description is escaped because it is free text placed inside element content.
		sb.append(" <documentation>").append(OptionUtils.escapeXml(info.getDescription())).append("</documentation>\n");
		sb.append(" <types>\n  <xs:schema targetNamespace=\"").append(ns).append("\" elementFormDefault=\"qualified\">\n");
		sb.append("   <xs:element name=\"").append(op).append("\"><xs:complexType><xs:sequence>\n");
		// Request element: the attribute columns first, then the inputs; only the inputs pass
		// isInput, so only they can be marked required.
		appendElements(sb, info.attributes, false);
		appendElements(sb, info.getInputs(), true);
		sb.append("   </xs:sequence></xs:complexType></xs:element>\n");
		sb.append("   <xs:element name=\"").append(op).append("Response\"><xs:complexType><xs:sequence>\n");
		sb.append("    <xs:element name=\"row\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>\n");
		// Each response row repeats the attribute columns and adds the outputs, all optional since
		// isInput is false.
		appendElements(sb, info.attributes, false);
		appendElements(sb, info.getOutputs(), false);
		sb.append("    </xs:sequence></xs:complexType></xs:element>\n");
		sb.append("   </xs:sequence></xs:complexType></xs:element>\n");
		sb.append("  </xs:schema>\n </types>\n");
		// Message names add Request or Response to the operation name, and each message's single
		// part points at the schema element of the same operation.
		sb.append(" <message name=\"").append(op).append("Request\"><part name=\"parameters\" element=\"tns:").append(op).append("\"/></message>\n");
		sb.append(" <message name=\"").append(op).append("Response\"><part name=\"parameters\" element=\"tns:").append(op).append("Response\"/></message>\n");
		sb.append(" <portType name=\"").append(op).append("PortType\"><operation name=\"").append(op).append("\">");
		sb.append("<input message=\"tns:").append(op).append("Request\"/><output message=\"tns:").append(op).append("Response\"/></operation></portType>\n");
		sb.append(" <binding name=\"").append(op).append("Binding\" type=\"tns:").append(op).append("PortType\">");
		sb.append("<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
		// The soapAction is the namespace and the operation name joined by '#'.
		sb.append("<operation name=\"").append(op).append("\"><soap:operation soapAction=\"").append(ns).append("#").append(op).append("\"/>");
		sb.append("<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>\n");
		sb.append(" <service name=\"").append(op).append("Service\"><port name=\"").append(op).append("Port\" binding=\"tns:").append(op).append("Binding\">");
		// The endpoint is the base URL with "?@soap" appended, escaped because it lands in an
		// attribute value.
		sb.append("<soap:address location=\"").append(OptionUtils.escapeXml(OptionUtils.getBaseUrl() + "?@soap")).append("\"/></port></service>\n");
		sb.append("</definitions>\n");
		return sb.toString();
	}

	// One element per column; wildcard names are left out. Request inputs are optional unless
	// required, and a multi-valued one may repeat.
	private void appendElements(StringBuilder sb, Vector columns, boolean isInput) {
		for (int i = 0; i < columns.size(); i++) {
			ColumnDefinition c = (ColumnDefinition) columns.elementAt(i);
			// Spaces are removed from the column name before parsing; a name that does not parse
			// (null) or is a wildcard gets no element.
			AttributeDef f = OptionUtils.parseAttributeName(c.name.replace(" ", ""));
			if (f == null || f.wildcard) continue;
			// Schema type names are case-sensitive, so any case of "datetime" becomes "dateTime";
			// a null dataType passes through unchanged here.
			String type = "datetime".equalsIgnoreCase(c.dataType) ? "dateTime" : c.dataType;
			// A null or unlisted type, such as "varchar", falls back to "string".
			if (type == null || TYPES.indexOf("," + type + ",") < 0) type = "string";
			sb.append("     <xs:element name=\"").append(toXmlName(f.fullName)).append("\" type=\"xs:").append(type).append("\"");
			// minOccurs is 1 only for a required input; every response field and every optional
			// input may be absent. maxOccurs is unbounded only for multi-valued names.
			sb.append(" minOccurs=\"").append(isInput && c.required ? "1" : "0").append("\"");
			sb.append(" maxOccurs=\"").append(f.multiValued ? "unbounded" : "1").append("\"/>\n");
		}
	}

	// A name made fit for an XML element: other characters become '_', and one that cannot start
	// a name is put after a '_'.
	private static String toXmlName(String name) {
		// Example: "2nd value" becomes "2nd_value" and then, as it starts with a digit,
		// "_2nd_value"; an empty name gives "_", and a name already starting with '_' gets a
		// second one.
		String n = name.replaceAll("[^\\p{L}\\p{N}_.-]", "_");
		return (n.length() == 0 || !Character.isLetter(n.charAt(0))) ? "_" + n : n;
	}
}
