package com.quaviro.sled.atcompile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The app's build settings: server addresses, feature switches, colours and built-in apps.
 *
 * The values come from a settings file (XML). The one shipped with the app is the class-path resource
 * settings.xml beside this class; it is read when the class loads. A file named by the system property
 * "sled.settings" is read after it, and init(InputStream) (the "com.quaviro.sled.at" broadcast) reads
 * another one at run time. A file sets only the values it names, so it may hold just the addresses.
 *
 * Format: the root element holds one element per field, named like the field; a nested group
 * (ATGlobal, ATContact …) is an element holding its own fields. Text is the value: strings as they
 * are, booleans true/false, numbers, colours #RRGGBB or #AARRGGBB, enum constants by name. A list
 * field holds one child element per entry, whose attributes (and child elements) make the entry's
 * map; a map field holds &lt;entry key="…" value="…"/&gt; children.
 */
public class ATCompileUtil {

	public static final String SETTINGS_RESOURCE = "settings.xml";
	public static final String SETTINGS_PROPERTY = "sled.settings";

	public enum ATProject { DEFAULT, GUIZHOU, ZGF }

	public enum AuthType { DEFAULT, WITHOUT_UP }

	public enum OpenServiceMenuMode { DROP_DOWN, TAB }

	/** sent as the "version" header */
	public static String TAG = "";
	public static ATProject PROJECT = ATProject.DEFAULT;
	public static AuthType AUTH_TYPE = AuthType.DEFAULT;

	public static String SSO_URL;
	public static String UAM_URL;
	public static String DISK_URL;
	public static String ORIGINAL_DISK_URL;
	public static String FILE_STORAGE_URL;
	public static String UPDATE_XML;
	public static String APP_UPGRADE;
	public static String APNS_IP;
	public static int APNS_PORT;
	/** host -> certificate file under assets/cer; hosts not listed use the system trust */
	public static HashMap<String, String> HTTPS_CERS = new HashMap<String, String>();

	public static boolean DISK_ENABLED;
	public static boolean IS_NEW_DISK;
	public static boolean MICROBLOG_ENABLED;
	public static boolean SIGNIN_ENABLED;
	public static boolean APP_ENABLED;
	public static boolean IS_GZMTR_EXTERNAL;
	public static boolean MSG_LOAD_FROM_NETWORK_ENABLE;
	public static boolean LOG_PRINT_ENABLED;
	public static boolean LOG_NETWORK_ERROR;
	public static boolean HAS_LOGCAT;
	/** set: the cached config.xml is replaced by the shipped raw/_appsetting on next read */
	public static boolean RELOAD_CONFIG;

	public static class ATGlobal {
		public static String FILE_ROOT_DIRECTORY = "sled";
		public static boolean HAS_GUIDE;
		public static boolean HAS_COVER;
		public static boolean HAS_DEVICE_SECURITY;
		public static boolean MUST_RELOGIN;
		public static boolean MUST_RESET_FIRST_PWD;
		public static boolean SETTING_PWD_ENABLED;
		public static boolean USER_BEHAVIOR_ENABLED;
		public static boolean COMPANY_ENABLED;
		public static boolean APPMARKET_ENABLED;
		public static boolean IS_LOCATION_SUPPORT_MOVE;
	}

	public static class ATColor {
		public static int COMMON_BG;
		public static int COMMON_FG;
		/** raised whenever the theme colour changes; screens compare it with their own */
		public static int VERSION;
	}

	public static class ATLogin {
		public static boolean HAS_FORGET_PWD;
	}

	public static class ATContact {
		public static boolean HAS_ORGANIZATION;
		public static boolean HAS_ACCOUNT;
		public static boolean HAS_GROUP_CHAT;
		public static boolean HAS_USER_CHAT;
		public static boolean HAS_ORG_CHAT;
		public static boolean IS_SUPPORT_USER_LAST_FONT_IMAGE;
		/** 0 = no limit */
		public static int MAX_GROUP_USER_COUNT;
		/** extra rows of the user card: text, actionParam */
		public static List<HashMap<String, String>> USERCARD_ITEMS = new ArrayList<HashMap<String, String>>();
	}

	public static class ATMessageCenter {
		public static OpenServiceMenuMode OPEN_SERVICE_MENU_MODE = OpenServiceMenuMode.TAB;
		public static boolean HAS_SERVICE;
		public static boolean HAS_QTH;
		public static boolean HAS_DEFAULT_NOTICE;
		public static boolean CHAT_HAS_INVIVATION_MENU;
		public static String WELCOME_MSG_TITLE = "";
		public static String WELCOME_MSG_BRIEF = "";
		public static int CHAT_SELF_TEXT_COLOR;
		public static int CHAT_OTHER_TEXT_COLOR;
		public static int CHAT_COMMON_TITLE_COLOR;
		public static int CHAT_COMMON_DESC_COLOR;
	}

	public static class ATMicroBlog {
		public static boolean MESSAGE_WITH_CASUAL;
	}

	public static class ATMySelf {
		public static String CHABFGE_PWD_MEMO = "";
	}

	public static class ATApp {
		/** appCode, builtinVersion, builtinUrl (under assets/builtinApps), installOnLogin (1/0) */
		public static List<HashMap<String, String>> BUILT_IN_APPS = new ArrayList<HashMap<String, String>>();
	}

	static {
		try {
			InputStream is = ATCompileUtil.class.getResourceAsStream(SETTINGS_RESOURCE);
			if (is != null) {
				init(is);
			}
			String file = System.getProperty(SETTINGS_PROPERTY);
			if (file != null && file.length() > 0) {
				init(new FileInputStream(file));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a settings file and sets the values it names; the stream is closed.
	 */
	public static void init(InputStream is) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			Document doc = dbf.newDocumentBuilder().parse(is);
			apply(ATCompileUtil.class, doc.getDocumentElement());
		} finally {
			is.close();
		}
	}

	protected static void apply(Class<?> target, Element group) throws Exception {
		for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) n;
			String name = e.getTagName();
			Field field = findField(target, name);
			if (field != null) {
				field.set(null, parseValue(field, e));
				continue;
			}
			Class<?> nested = findGroup(target, name);
			if (nested == null) {
				throw new IllegalArgumentException("unknown setting: " + name);
			}
			apply(nested, e);
		}
	}

	private static Field findField(Class<?> target, String name) {
		try {
			Field field = target.getDeclaredField(name);
			int m = field.getModifiers();
			return Modifier.isStatic(m) && !Modifier.isFinal(m) ? field : null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static Class<?> findGroup(Class<?> target, String name) {
		for (Class<?> c : target.getDeclaredClasses()) {
			if (c.getSimpleName().equals(name) && !c.isEnum()) {
				return c;
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object parseValue(Field field, Element e) {
		Class<?> type = field.getType();
		String text = e.getTextContent().trim();
		if (type == String.class) {
			return text;
		} else if (type == boolean.class) {
			return "true".equalsIgnoreCase(text) || "1".equals(text);
		} else if (type == int.class) {
			return text.startsWith("#") ? parseColor(text) : Integer.parseInt(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		} else if (List.class.isAssignableFrom(type)) {
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					list.add(toMap(n));
				}
			}
			return list;
		} else if (Map.class.isAssignableFrom(type)) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element entry = (Element) n;
					map.put(entry.getAttribute("key"), entry.getAttribute("value"));
				}
			}
			return map;
		}
		throw new IllegalArgumentException("unsupported setting type: " + field.getName());
	}

	/**
	 * #RRGGBB (opaque) or #AARRGGBB as an Android colour int.
	 */
	public static int parseColor(String color) {
		String hex = color.trim().substring(1);
		long value = Long.parseLong(hex, 16);
		if (hex.length() == 6) {
			value |= 0xFF000000L;
		} else if (hex.length() != 8) {
			throw new IllegalArgumentException("unknown color: " + color);
		}
		return (int) value;
	}

	/**
	 * The colour the XPath expression selects in the node (an attribute such as //Colors/@commonBg).
	 */
	public static int getXPathColor(XPath xpath, String expression, Node node) {
		try {
			return parseColor(xpath.evaluate(expression, node));
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(expression, e);
		}
	}

	/**
	 * One map per node that the XPath expression selects: its attributes and the text of its
	 * child elements, by name.
	 */
	public static List<HashMap<String, String>> getMapList(XPath xpath, String expression, Object item)
			throws XPathExpressionException {
		NodeList nodes = (NodeList) xpath.evaluate(expression, item, XPathConstants.NODESET);
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(toMap(nodes.item(i)));
		}
		return list;
	}

	protected static HashMap<String, String> toMap(Node node) {
		HashMap<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				map.put(n.getNodeName(), n.getTextContent());
			}
		}
		return map;
	}
}
