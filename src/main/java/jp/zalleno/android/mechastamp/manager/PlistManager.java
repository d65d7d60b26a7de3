/*
 * Parses an XML property list from a stream, through DOM, into a Dictionary. Two readNodeList
 * overloads walk sibling elements, one filling a Dictionary and one filling a list, and they call
 * each other for nested dict and array elements. Within one sibling loop, a key element is held
 * until the next element, which must be a value and is stored under it. A keyed value with no key,
 * a non-value after a key, or a key left without a value at the end of a level raises an Error.
 */
package jp.zalleno.android.mechastamp.manager;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.zalleno.android.mechastamp.dao.plist.Dictionary;
import jp.zalleno.android.mechastamp.dao.plist.KeyValuePair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PlistManager {

	public static Dictionary read(InputStream stream) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(stream);
		// Reading starts from the document's children, so the root plist element falls into the
		// fallback branch and its contents land in the top dictionary.
		NodeList childs = doc.getChildNodes();

		Dictionary dictionary = new Dictionary();

		readNodeList(childs, dictionary);

		return dictionary;
	}
	private static void readNodeList(NodeList nodeList, Dictionary remainder) {

		if (nodeList == null) {
			return;
		}

		// key carries a pending key from one sibling element to the next; non-element nodes such
		// as whitespace text are skipped by the instanceof test, so they never consume it.
		String key = null;


		String tag = null;
		String value = null;
		Node n = null;

		for (int i = 0; i < nodeList.getLength(); i++) {
			n = nodeList.item(i);
			if (n instanceof Element) {

				final Element e = (Element) n;
				tag = e.getTagName();

				if (key == null) {
					if ("dict".equals(tag)) {

						Dictionary d = new Dictionary();
						readNodeList(e.getChildNodes(), d);
						// A dict with no key before it is added as a child dictionary, not merged,
						// so plist containing one dict yields a top dictionary holding one child.
						remainder.addDictionary(d);
					} else if ("array".equals(tag)) {

						// The items of an array with no key before it are read into this same
						// dictionary, so its pairs and dicts join the current level.
						readNodeList(e.getChildNodes(), remainder);

					} else if ("key".equals(tag)) {

						key = getTextContent(e);
					} else if ("string".equals(tag) || "integer".equals(tag) || "true".equals(tag) || "false".equals(tag)) {

						throw new Error("keyがありません。" + key);
					} else {// package, plist

						readNodeList(e.getChildNodes(), remainder);
					}
				} else {
					if ("string".equals(tag) || "integer".equals(tag)) {
						value = getTextContent(e);
						remainder.putValue(key, value);
						key = null;
					} else if ("true".equals(tag) || "false".equals(tag)) {

						// booleanの場合は値ではなくtrue,falseというタグがあるだけ
						remainder.putValue(key, tag);
						key = null;
					} else if ("array".equals(tag)) {

						ArrayList<Object> values = new ArrayList<Object>();
						// An array after a key is collected through the list overload and stored
						// as one value under that key.
						readNodeList(e.getChildNodes(), values);

						remainder.putValue(key, values);
						key = null;
					} else {
						throw new Error("keyの後はデータにして下さい。" + key);
					}
				}
			}
		}

		// A key that is the last element of its level never gets a value, so parsing fails here.
		if (key != null) {
			throw new Error("keyの後はデータにして下さい。" + key);
		}
	}
	/**
	 * List variant: an element with no key before it is appended as an item, and a key followed by
	 * a value is appended as one KeyValuePair.
	 */
	private static void readNodeList(NodeList nodeList, ArrayList<Object> remainder) {

		if (nodeList == null) {
			return;
		}

		String key = null;

		String tag = null;
		String value = null;
		Node n = null;

		for (int i = 0; i < nodeList.getLength(); i++) {
			n = nodeList.item(i);
			if (n instanceof Element) {

				final Element e = (Element) n;
				tag = e.getTagName();

				if (key == null) {
					if ("dict".equals(tag)) {

						Dictionary d = new Dictionary();
						readNodeList(e.getChildNodes(), d);
						remainder.add(d);
					} else if ("array".equals(tag)) {

						// A nested array is flattened into the same list rather than added as a
						// sub-list.
						readNodeList(e.getChildNodes(), remainder);

					} else if ("key".equals(tag)) {

						key = getTextContent(e);

					} else if ("string".equals(tag) || "integer".equals(tag) || "true".equals(tag) || "false".equals(tag)) {

						// In a list, bare values are valid items and their text content is added,
						// unlike the keyed boolean case, which stores the tag name.
						value = getTextContent(e);
						remainder.add(value);

					} else {// package, plist

						readNodeList(e.getChildNodes(), remainder);
					}
				} else {
					if ("string".equals(tag) || "integer".equals(tag)) {
						value = getTextContent(e);
						remainder.add(new KeyValuePair(key, value));
						key = null;
					} else if ("true".equals(tag) || "false".equals(tag)) {

						// booleanの場合は値ではなくtrue,falseというタグがあるだけ
						remainder.add(new KeyValuePair(key, tag));
						key = null;
					} else if ("array".equals(tag)) {

						ArrayList<Object> values = new ArrayList<Object>();
						readNodeList(e.getChildNodes(), values);

						remainder.add(new KeyValuePair(key, values));
						key = null;
					} else {
						throw new Error("keyの後はデータにして下さい。" + key);
					}
				}
			}
		}

		if (key != null) {
			throw new Error("keyの後はデータにして下さい。" + key);
		}
	}


	/**
	 * Above API level 7 (ECLAIR_MR1) this uses getTextContent, which joins all descendant text; on
	 * older levels only the first child's value is read, which needs the element to have a child
	 * node.
	 */
	private static String getTextContent(Element e) {

		String value = "";
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

			value = e.getTextContent();
		} else {

			value = e.getFirstChild().getNodeValue();
		}

		return value;
	}
}
