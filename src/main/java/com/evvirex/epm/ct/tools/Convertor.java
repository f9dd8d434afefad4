package com.evvirex.epm.ct.tools;

import com.evvirex.epm.ct.ParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML text into a new document and returns its root element. The parse is not namespace aware,
 * so prefixed names such as act:Configuration stay plain names.
 */
public class Convertor {

	public static Element byteArray2xml(byte[] xml) throws ParserException {
		return parse(new InputSource(new ByteArrayInputStream(xml)));
	}

	public static Element string2xml(String xml) throws ParserException {
		return parse(new InputSource(new StringReader(xml)));
	}

	private static Element parse(InputSource inputSource) throws ParserException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		} catch (SAXException e) {
			throw new ParserException(e);
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}
}
