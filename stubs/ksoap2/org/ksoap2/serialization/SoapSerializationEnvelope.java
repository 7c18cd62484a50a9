// Stand-in for ksoap2-android's SoapSerializationEnvelope (org.ksoap2.serialization), written from
// the app's calls (bingo/touch/newcore/plugins/HttpRequestPlugin). ksoap2 is not served; see README.
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.1 envelope: bodyOut (a SoapObject) is written as the method element in the Body;
 * the answer's first Body element is read into bodyIn. With dotNet the arguments are qualified by
 * the method's namespace (document/literal, as .NET services expect), else they are unqualified.
 */
public class SoapSerializationEnvelope {

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    public boolean dotNet;
    public Object bodyIn;
    public Object bodyOut;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request document for bodyOut. */
    public String writeRequest() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
                .append("\" xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        SoapObject method = (SoapObject) bodyOut;
        if (dotNet) {
            sb.append('<').append(method.getName()).append(" xmlns=\"").append(escape(method.getNamespace())).append("\">");
            writeProperties(sb, method);
            sb.append("</").append(method.getName()).append('>');
        } else {
            sb.append("<n0:").append(method.getName()).append(" xmlns:n0=\"").append(escape(method.getNamespace())).append("\">");
            writeProperties(sb, method);
            sb.append("</n0:").append(method.getName()).append('>');
        }
        return sb.append("</soap:Body></soap:Envelope>").toString();
    }

    protected void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else if (value instanceof SoapObject) {
                sb.append('<').append(name).append('>');
                writeProperties(sb, (SoapObject) value);
                sb.append("</").append(name).append('>');
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
            }
        }
    }

    /**
     * Reads a response document into bodyIn. A SOAP Fault is thrown as an IOException with its
     * faultstring.
     */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.START_TAG && "Body".equals(parser.getName()) && ENV.equals(parser.getNamespace()))) {
            event = parser.next();
        }
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("no SOAP Body in the response");
        }
        parser.nextTag();
        SoapObject body = readObject(parser);
        if ("Fault".equals(body.getName()) && ENV.equals(body.getNamespace())) {
            Object faultString = null;
            for (int i = 0; i < body.getPropertyCount(); i++) {
                if ("faultstring".equals(body.getPropertyName(i))) {
                    faultString = body.getProperty(i);
                }
            }
            throw new IOException("SoapFault: " + faultString);
        }
        bodyIn = body;
    }

    /** Reads the element the parser stands on into a SoapObject; its end tag is consumed. */
    protected SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject empty = new SoapObject(parser.getNamespace(), parser.getName());
        Object value = readValue(parser);
        return value instanceof SoapObject ? (SoapObject) value : empty;
    }

    /**
     * Reads the element the parser stands on (its end tag consumed): a SoapObject of its child
     * elements, else its text; null for xsi:nil.
     */
    protected Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readValue(parser));
            }
        }
        if (nil) {
            return null;
        }
        return object != null ? object : text.toString();
    }

    protected static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
