/*
 * Builds the XML elements of one UPnP action. The constructor makes a fresh DOM document and a
 * root element named u: plus the action name, and addArgument appends one child element per
 * argument in call order. serviceType starts as AVTransport and is a public field.
 */
package com.baidu.cloud.projectionengine.javadlna;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 创建Upnp请求描述
 */
public class UPnpAction {
    public enum UPnpServiceType{
		UPnpServiceAVTranspot,
		UPnpServiceRenderingContrl
	}

    public String actionName = "";
    public UPnpServiceType serviceType;
    public DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    public DocumentBuilder builder  = null;
	public Document document = null;
    public Element root = null;

    public UPnpAction(String _actionName) {
		actionName = _actionName;
		serviceType = UPnpServiceType.UPnpServiceAVTranspot;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is rethrown unchecked, so construction fails instead
            // of leaving builder null.
            throw new RuntimeException(e);
        }
        document = builder.newDocument();
        // The u: prefix is part of a plain element name from createElement, and no namespace URI
        // is bound here; for example, Play gives an element named u:Play.
        String name = "u:" + _actionName;
		root = document.createElement(name);
	}

	/**
	 * value comes before name in the parameters. Children keep the order of the calls, so add
	 * arguments in the order they must appear in the action body.
	 */
	public void addArgument(String value,String name) {
		Element element = document.createElement(name);
        element.setTextContent(value);
        root.appendChild(element);
    }

}
