// Stand-in for the ksoap2 SOAP client, which no registry here serves: writes the SOAP 1.1 request and reads the reply.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply's body element: the method's ...Result. */
    public Object getResponse() {
        // Always returns property 0, which throws on an empty body; ksoap2 returns null when there
        // are no properties and a list of them when there are several.
        return bodyIn.getProperty(0);
    }

    public String toXml() {
        String tag = dotNet ? bodyOut.getName() : "n0:" + bodyOut.getName();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body><").append(tag)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.getNamespace())).append("\">");
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            String name = bodyOut.getPropertyName(i);
            Object value = bodyOut.getProperty(i);
            sb.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        return sb.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads a reply; a SOAP fault is thrown as an IOException with its faultstring. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstChild(firstChild(envelope));
        } catch (Exception e) {
            throw new IOException("unreadable SOAP reply", e);
        }
        if (body == null) throw new IOException("empty SOAP body");
        // This stub throws a fault while parsing; ksoap2 instead stores it as bodyIn and throws it
        // as a SoapFault from getResponse.
        if ("Fault".equals(body.getLocalName())) {
            throw new IOException("SOAP fault: " + body.getElementsByTagName("faultstring").item(0).getTextContent());
        }
        bodyIn = (SoapObject) read(body, true);
    }

    private static Object read(Element element, boolean asObject) {
        if (firstChild(element) == null && !asObject) return element.getTextContent();
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstChild(element); child != null; child = next(child)) {
            object.addProperty(child.getLocalName(), read(child, false));
        }
        return object;
    }

    private static Element firstChild(Node node) {
        return node == null ? null : element(node.getFirstChild());
    }

    private static Element next(Node node) {
        return element(node.getNextSibling());
    }

    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) node = node.getNextSibling();
        return (Element) node;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
