package com.belrito.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.belrito.android.log.Logger2;

import org.w3c.dom.Document;

public final class XmlUtils {
    private static DocumentBuilder newDocumentBuilder(boolean namespaceAware) throws IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // not every parser supports these features
        }
        try {
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static Document parseXml(String xmlString, boolean namespaceAware) throws IOException {
        DocumentBuilder documentBuilder = newDocumentBuilder(namespaceAware);
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
            return documentBuilder.parse(inputStream);
        } catch (Exception e) {
            logLines("XMLUtils", "Failed to parse XML source(" + e.getMessage() + ") [" + xmlString + "]");
            throw new IOException(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private static void logLines(String tag, String body) {
        for (String line : body.split("\r\n|\r|\n")) {
            Logger2.logInfo(tag, line);
        }
    }
}
