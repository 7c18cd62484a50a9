/*
 * Loads and caches an XML configuration tree, preferring config.xml in the app's files directory
 * and falling back to a bundled raw resource. getConfig returns the cached Config node, building
 * it on first use; when the compile-time reload flag is set it rebuilds from the bundled copy,
 * overwrites the file and clears the flag. Writers load the document, change it and save it back
 * to the same file, and saveConfig also swaps the cached node. Menu lookups search the Config node
 * by module name.
 */
package com.quaviro.sled.util;

import android.content.res.Resources;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlConfig {
	
	/**
	 * Evaluated at class load, so BaseApplication.Instance must already exist before this class is
	 * first used.
	 */
	public static final String ConfigFilePath = BaseApplication.Instance.getFilesDir().getPath() + "/config.xml";
	
	/**
	 * Cache shared by getConfig, initConfig and replaceNode; null means not yet loaded.
	 */
	protected static Node configNode = null;

	public static final String LoginMenu = "Login";
	public static final String ContactMenu = "Contact";
	public static final String DiscoveryMenu = "Discovery";
	public static final String MySelfMenu = "MySelf";
	
	public static final int LoadFromServer = 1;
	public static final int LoadDefault = 2;
	
	protected static void initConfig() {
		Document doc = getDocument(LoadFromServer);
		
		// When no stored file loads, the bundled default is written out so later loads find it.
		if(doc == null){
			doc = getDocument(LoadDefault);
			XmlUtil.saveFile(doc, ConfigFilePath);
		}
		configNode = XmlUtil.getNodeByName(doc, "Config");

	}
	
	public static Node getConfig() {
		if(ATCompileUtil.RELOAD_CONFIG) {
			Document doc = getDocument(LoadDefault);
			XmlUtil.setNodeWithAttrName(doc, "reload", "0");
			XmlUtil.saveFile(doc, ConfigFilePath);
			configNode = XmlUtil.getNodeByName(doc, "Config");
			ATCompileUtil.RELOAD_CONFIG = false;
		}else if(configNode != null) {
			return configNode;
		}
		// The reload branch also falls through to here, so after a reload configNode ends up
		// re-read from the file just saved.
		initConfig();
		return configNode;
	}

	/**
	 * 优先加载本地缓存的设置文件，如果无法加载，则加载默认的配置文件。
	 * @return
	 */
	private static Document getDocument() {
		Document doc = getDocument(LoadFromServer);
		
		if(doc == null) {
			doc = getDocument(LoadDefault);
		}
		return doc;
	}

	/**
	 * 根据函数参数指定的方法加载设置文件
	 * type 1表示本地缓存设置文件，其他值表示默认的设置文件
	 * @param type
	 * @return
	 */
	private static Document getDocument(int type) {
		Document doc = null;
		// The default branch covers every type other than LoadFromServer, LoadDefault included.
		switch(type) {
		default:
			Resources res = BaseApplication.Instance.getResources();
			InputStream is = res.openRawResource(com.quaviro.sled.common.R.raw._appsetting);
			doc = XmlUtil.loadStream(is);
			break;
		case LoadFromServer:
			doc = XmlUtil.loadFile(ConfigFilePath);
			break;
		}
		return doc;
	}
	
	public static boolean saveConfig(String configString) {
		// Returns false without touching the file when the string does not parse; otherwise the
		// new Config subtree replaces the old one in the stored or default document.
		Document parsed = parseXml(configString);
		if(parsed == null) {
			return false;
		}
		Node newNode = XmlUtil.getNodeByName(parsed, "Config");
		Document doc = getDocument();
		replaceNode(doc, newNode);
		XmlUtil.saveFile(doc, ConfigFilePath);
		return true;
	}
	
	protected static boolean replaceNode(Document doc, Node node) {
		// A deep import is needed because the node belongs to another Document and cannot be
		// inserted directly.
		Node tempNode = doc.importNode(node, true);
		Node oldNode = XmlUtil.getNodeByName(doc, "Config");
		oldNode.getParentNode().replaceChild(tempNode, oldNode);
		// Updating the cache lets later getConfig calls see the new config without re-reading the
		// file.
		configNode = tempNode;
		return true;
	}
	
	public static Node getMenuNode(String Module) {
		return getMenuNode(Module, false, "");
	}
	
	public static Node getMenuNode(String Module, String key) {
		return getMenuNode(Module, true, key);
	}
	
	/**
	 * Picks, under the module's node, the Menu with type main, or the one with type child and the
	 * given key.
	 */
	public static Node getMenuNode(String module, boolean isChild, String key) {
		Node Mnode = XmlUtil.getNodeByName(getConfig(), module);
		return !isChild ? XmlUtil.getNode(Mnode, "Menu", "type", "main") 
						: XmlUtil.getNode(Mnode, "Menu", new String[]{"type", "key"}, new String[]{"child", key});
	}
	
	/**
	 * 类型转换，比如将 String 转化为Document
	 * @param xmlStr
	 * @return
	 */
	public static Document parseXml(String xmlStr) {
		StringReader sr = new StringReader(xmlStr);
		InputSource is = new InputSource(sr);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 不解析外部实体
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty source makes any external DTD or entity reference read as empty
					// text.
					return new InputSource(new StringReader(""));
				}
			});
			// Any parse or configuration error is printed and null is returned, which saveConfig
			// treats as failure.
			return builder.parse(is);
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置自定义属性
	 * @param attrName
	 * @param value
	 */
	public static void saveNodeWithAttrName(String attrName, String value) {
		// These setters write only the file and leave configNode as it is, so a cached config does
		// not show the change until it is rebuilt.
		Document doc = getDocument();
		XmlUtil.setNodeWithAttrName(doc, attrName, value);
		XmlUtil.saveFile(doc, ConfigFilePath);
	}

	/**
	 * 设置某个节点下的子节点的自定义属性
	 * @param attrsName 父节点需要的多个属性
	 * @param attrsValue 父节点所需要的多个属性值
	 * @param key 要设置新的属性
	 * @param value 属性值
	 */
	public static void saveNodeWithAttrName(String[] attrsName, String[] attrsValue, String key, String value) {
		Document doc = getDocument();
		Node node = XmlUtil.getNodeWithAttrs(doc, attrsName, attrsValue);
		XmlUtil.setNodeWithAttrName(node, key, value);
		XmlUtil.saveFile(doc, ConfigFilePath);
	}

	/**
	 * 设置自定义主题颜色属性
	 * @param color
	 */
	public static void saveColor(String color) {
		// The colour goes into the ACache store under commonBg, not into config.xml.
		ACache aCache = ACache.get(CMBaseApplication.Instance);
		aCache.put("commonBg", color);
	}
}
