/*
 * Parses INI-style text into a map from section name to Properties. Lines are fed one at a time to
 * parseLine, which either opens a new section through setCurrentSecion or stores a key=value pair
 * in the open section. The fields current and currentSecion carry that state between lines and
 * across read calls. Pairs that appear before any header go into DEFALUT_SECION.
 */
package com.quaviro.sled.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IniReader 读取配置文件
 */
public class IniReader {

	protected HashMap<String, Properties> sections = new HashMap<String, Properties>();  
	protected Properties current;  
	public static final String DEFALUT_SECION = "_defalutSecion";	
	protected String currentSecion;
	
	public IniReader(String readstring) throws IOException{  
        // The two-character sequence backslash-n is first turned into a real line break, so text
        // whose line breaks were escaped still splits into lines.
        BufferedReader reader = new BufferedReader(new StringReader(readstring.replace("\\n", "\n")));  
        read(reader);  
        reader.close();  
	}

	/**
	 * State is kept between calls, so lines without a header continue the last section of the
	 * previous read.
	 */
	public void read(String readstring) throws IOException{  
        BufferedReader reader = new BufferedReader(new StringReader(readstring.replace("\\n", "\n")));  
        read(reader);  
        reader.close();  
	}
	
	public void read(BufferedReader reader) throws IOException{  
	    String line;  
	    while((line = reader.readLine()) != null){  
	        parseLine(line);  
	    }  
	}  

	protected void parseLine(String line){  
	    line = line.trim();  
	    // After trimming, a whole line in brackets is a header: "[db]" opens section db.
	    if(line.matches("\\[.*\\]")){
			String secion = line.replaceFirst("\\[(.*)\\]", "$1");
			setCurrentSecion(secion);
	    }else{
	    	if(currentSecion == null){
	    		setCurrentSecion(DEFALUT_SECION);
	    	}
	        // The lazy first group splits at the first '=': "a = b=c" gives name a and value b=c.
	        // Lines without '=' are dropped, and no comment syntax is recognised.
	        Pattern p = Pattern.compile("(.*?)=(.*)");
	        Matcher m = p.matcher(line);                  
	        if(m.find()){
	            String name = m.group(1).trim();  
	            String value = m.group(2).trim();  
	            current.setProperty(name, value);  
	        }                          
	    }  
	}
	
	protected void setCurrentSecion(String secion){
		currentSecion = secion;
		// A header seen again gets a fresh Properties that replaces the old one, so keys read
		// under its earlier occurrence are lost.
		current = new Properties();  
		sections.put(secion, current);
	}
	
	/**对应的配置文件节（section） 是否包含
	 * @param section
	 * @return
	 */
	public boolean containSection(String section){
		return sections.containsKey(section);
	}
	
	/**获取指定节（section）对应的键值（key - value）集合
	 * @param section
	 * @return
	 */
	public Properties getValue(String section){  
		return sections.get(section);  
	}

	public String getValue(String section, String name){  
		Properties p = sections.get(section);  
	    // Null both for an unknown section and for an unknown key.
	    return p == null ? null : p.getProperty(name);  
	}

	public HashMap<String, Properties> getSections() {
		// Returns the reader's own map, so changes made by the caller affect this reader.
		return sections;
	}
}
