package com.quaviro.sled.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DOM helpers for the app's config XML (XmlConfig). The finders search the whole subtree below
 * the given node, depth first, and answer null when nothing matches (or the node is null).
 */
public class XmlUtil {

	protected static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// external entities are never read
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}

	/**
	 * The parsed stream (closed afterwards), or null when it is not XML.
	 */
	public static Document loadStream(InputStream is) {
		try {
			try {
				return newBuilder().parse(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The parsed file, or null when it is missing or not XML.
	 */
	public static Document loadFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		try {
			return loadStream(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean saveFile(Document doc, String path) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The first element of that name below the node (the document element itself for a
	 * document).
	 */
	public static Node getNodeByName(Node node, String name) {
		return getNode(node, name, new String[0], new String[0]);
	}

	public static Node getNode(Node node, String name, String attrName, String attrValue) {
		return getNode(node, name, new String[] { attrName }, new String[] { attrValue });
	}

	/**
	 * The first element of that name below the node whose attributes have all the given values.
	 */
	public static Node getNode(Node node, String name, String[] attrNames, String[] attrValues) {
		if (node == null) {
			return null;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ((name == null || name.equals(child.getNodeName())) && hasAttrs((Element) child, attrNames, attrValues)) {
				return child;
			}
			Node found = getNode(child, name, attrNames, attrValues);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first element of any name below the node whose attributes have all the given values.
	 */
	public static Node getNodeWithAttrs(Node node, String[] attrNames, String[] attrValues) {
		return getNode(node, null, attrNames, attrValues);
	}

	protected static boolean hasAttrs(Element element, String[] attrNames, String[] attrValues) {
		for (int i = 0; i < attrNames.length; i++) {
			if (!element.hasAttribute(attrNames[i]) || !element.getAttribute(attrNames[i]).equals(attrValues[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets an attribute of the element (of the document element for a document).
	 */
	public static void setNodeWithAttrName(Node node, String attrName, String value) {
		if (node instanceof Document) {
			node = ((Document) node).getDocumentElement();
		}
		if (node instanceof Element) {
			((Element) node).setAttribute(attrName, value);
		}
	}
}
