/*
 * Converts XML into fastjson objects. xml2Json parses the text with dom4j, resolving external
 * entities to empty input, then dom4j2Json walks the root recursively. Each call writes into the
 * JSONObject its caller passed in, and an element name that repeats among siblings is turned into
 * a JSONArray.
 */
package com.solberel.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class JsonUtls {
	/**
	 * Parse errors from fastjson propagate to the caller.
	 */
	public static JSONObject stringToJSONObject(String str) throws Exception{
		return JSON.parseObject(str);
	}

	/**
	 * "<a><b>1</b></a>" becomes {"a":{"b":"1"}}; if parsing fails, an empty object is returned.
	 */
	public static JSONObject xml2Json(String xml) {
		JSONObject result = new JSONObject();
		Document doc = null;
		try {
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			doc = reader.read(new StringReader(xml));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		JSONObject json = new JSONObject();
		if (doc != null) {
			dom4j2Json(doc.getRootElement(), null, json);
			result.put(doc.getRootElement().getName(), json);
		}
		return result;
	}
	

	   
	/**
	 * xml转json
	 */
	private static void dom4j2Json(Element element, JSONObject parent, JSONObject json) throws JSONException {
		if(parent == null){
			parent = new JSONObject();
		}

		// The target object is stored under the element's name before it is filled, so the nested
		// calls fill it in place. Writing this key replaces whatever the caller held there, which
		// is why the caller reads the old value first.
		parent.put(element.getName(), json);
		for(Attribute attr : (List<Attribute>) element.attributes()){
			if(isEmpty(attr.getValue())){
				parent.put("@" + attr.getName(), attr.getValue());
			}
		}

		//所有一级子节点的list
		List<Element> chdEl = element.elements();
		// A childless element with non-blank text maps its name straight to that text instead of
		// to an object.
		if(chdEl.isEmpty() && isEmpty(element.getText())){
			parent.put(element.getName(), element.getText());
		}else{
			for(Element e : chdEl){
				if(!e.elements().isEmpty()){
					JSONObject chdjson = new JSONObject();
					// The previous value is read before recursing, because the recursive call
					// overwrites this key with the new child object.
					Object o = json.get(e.getName());
					dom4j2Json(e, json, chdjson);
					if(o != null ){
						JSONArray array = null;
						// Two <i> siblings give {"i":[{...},{...}]}: the second occurrence wraps
						// the first object and the new one in an array, and each later occurrence
						// is appended to that array.
						if(o instanceof JSONObject){//如果此标签已存在,再次遇到此标签,说明应该是list
							array =new JSONArray();
							JSONObject jsonobject=(JSONObject)o;
							//将之前的值取出并删除
							json.remove(e.getName());
							array.add(jsonobject);
							array.add(chdjson);
						}
						else if(o instanceof JSONArray){
							array=(JSONArray)o;
							array.add(chdjson);
						}
						json.put(e.getName(), array);
					}
					else{
						if(!chdjson.isEmpty()){
							json.put(e.getName(), chdjson);
						}
					}
				}else{
					// Leaf children add their non-empty text under their own name; the attributes
					// copied here are the child's.
					for(Attribute attr : (List<Attribute>) e.attributes()){
						if(isEmpty(attr.getValue())){
							json.put("@" + attr.getName(), attr.getValue());
						}
					}
					// Leaves with empty text are skipped, while whitespace-only text is kept as it
					// is.
					if(!e.getText().isEmpty()){
						json.put(e.getName(), e.getText());
					}
				}
			}
		}
	}

	/**
	 * Returns true only for text that is non-null, not blank and not the literal "null"; callers
	 * use a true result to keep that value.
	 */
	private static boolean isEmpty(String str){
		if(str == null || str.trim().isEmpty() || "null".equals(str)){
			return false;
		}
		return true;
	}
	
}
