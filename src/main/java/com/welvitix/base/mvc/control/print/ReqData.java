/*
 * Reads a print request XML document into a holder of strings. parse walks the root element's
 * children once. Action gives the action. Context children give the data directory, name, path and
 * three file names. XMLContent children give three embedded description texts. Unknown elements
 * are ignored, a field whose element is absent stays null, and callers read the result only
 * through getters since no setters exist.
 */
package com.welvitix.base.mvc.control.print;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReqData {
	/**
	 * Set once by the private constructor; it stays null when parse finds no matching element.
	 */
	private String userDataDir= null;

	private String path = null;

	private String name = null;

	private String action = null;

	private String descFile = null;
	private String formateFile = null;
	private String viewFile = null;

	private String desc    = null;
	private String colDesc = null;
	private String formate = null;
	
	/**
	 * Only parse creates instances, so every value comes from one request document.
	 */
	private ReqData(String userDataDir,String action, String name, String path,
        String descFile, String formateFile, String viewFile,
        String desc, String colDesc, String formate) {
    this.userDataDir = userDataDir;
    this.action = action;
    this.name = name;
    this.path = path;
    this.descFile = descFile;
    this.formateFile = formateFile;
    this.viewFile = viewFile;

    this.desc = desc;
    this.colDesc = colDesc;
    this.formate = formate;
}

	/**
	 * Parses the print request document.
	 * 
	 * @param doc request document
	 * @param contextPath prefix stripped from the Path value
	 * @return the parsed request data
	 */
	public static ReqData parse(Document doc,String contextPath) {
	    String userDataDir = null;
		String action = null;
		String name = null;
		String path = null;

		String descFile = null;
		String formateFile = null;
		String viewFile = null;

		String desc 	 = null;
		String colDesc = null;
		String formate = null;

		// The root element is taken as the document's first child, so nothing such as a comment
		// may come before it.
		Node root = doc.getFirstChild();
		NodeList children = root.getChildNodes();

		// Only element children are examined, so whitespace text between tags is skipped. When a
		// tag repeats, the later one overwrites the earlier value.
		for (int j = 0; j < children.getLength(); j++) {
			Node element = children.item(j);
			if (element.getNodeType() == Node.ELEMENT_NODE) {
				String tagName = element.getNodeName();
				if ("Action".equalsIgnoreCase(tagName)) {
					// The value is the first child node's value, so the element must hold its text
					// or CDATA section directly.
					action = element.getFirstChild().getNodeValue();
				}
				else if ("Context".equalsIgnoreCase(tagName)) {
					NodeList contextNode = element.getChildNodes();
					for (int k = 0; k < contextNode.getLength(); k++) {
						Node context = contextNode.item(k);
						if (context.getNodeType() == Node.ELEMENT_NODE) {
							String nodeName = context.getNodeName();
							String nodeValue = context.getFirstChild().getNodeValue();
							if ("UserDataDir".equalsIgnoreCase(nodeName)) {
							    userDataDir = nodeValue;
							}
							else if ("Name".equalsIgnoreCase(nodeName)) {
								name = nodeValue;
							} 
							else if ("Path".equalsIgnoreCase(nodeName)) {
								// Example: with contextPath "/app", "/app/test/" becomes "/test/".
								// With an empty contextPath, as in main, startsWith is always true
								// and the path is unchanged.
								path = nodeValue;
								if (path.startsWith(contextPath))
									path = path.substring(contextPath.length());
							}
							else if ("DescFile".equalsIgnoreCase(nodeName)) {
							    descFile = nodeValue;
							}
							else if ("FormateFile".equals(nodeName)) {
								formateFile = nodeValue;
							}
							else if ("ViewFile".equalsIgnoreCase(nodeName)) {
								viewFile = nodeValue;
							}
						}
					}
				} 
				else if ("XMLContent".equalsIgnoreCase(tagName)) {
					// Values here are kept as raw strings. A CDATA section's content comes through
					// unescaped, markup included.
					NodeList contentNode = element.getChildNodes();
					for (int k = 0; k < contentNode.getLength(); k++) {
						Node content = contentNode.item(k);
						if (content.getNodeType() == Node.ELEMENT_NODE) {
							String nodeName = content.getNodeName();
							String nodeValue = content.getFirstChild().getNodeValue();
							if ("Desc".equalsIgnoreCase(nodeName)) {
								desc = nodeValue;
							} 
							else if ("ColDesc".equalsIgnoreCase(nodeName)) {
								colDesc = nodeValue;
							} 
							else if ("Formate".equalsIgnoreCase(nodeName)) {
								formate = nodeValue;
							}
						}
					}
				}
			}
		}
        
		return new ReqData(userDataDir,action,name,path,descFile,formateFile,viewFile,desc,colDesc,formate);
	}

	@Override
	public String toString() {
		// Writes the scalar fields on one line, separated by semicolons. Then desc, formate and
		// colDesc each go under their own heading. Null values appear as the text null.
		StringBuffer buf = new StringBuffer(500);
		buf.append("action=").append(action);
		buf.append(";userDataDir=").append(userDataDir);
		buf.append(";name=").append(name);
		buf.append(";path=").append(path);
		buf.append(";descFile=").append(descFile);
		buf.append(";formateFile=").append(formateFile);
		buf.append(";viewFile=").append(viewFile).append(";\r\n");

		buf.append("desc:\r\n").append(desc).append("\r\n");
		buf.append("formate:\r\n").append(formate).append("\r\n");
		buf.append("colDesc:\r\n").append(colDesc).append("\r\n");

		return buf.toString();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
        // Sample request with lowercase tag names, which still match because parse ignores case
        // for them. Its CDATA sections hold a column description and an HTML table.
        String xml="<?xml version='1.0' encoding='GBK' ?>"
        +"<root><action>view</action>"
        +"<context><UserDataDir>user_data/define_xsl/</UserDataDir>"
        +"<name>edit</name><path>/test/</path><FormateFile>_editPrintFormate.xml</FormateFile>"
        +"<ViewFile>_editPrintView.xsl</ViewFile>"
        +"<DescFile>_editTempPrintView.xsl</DescFile></context>"
        +"<xmlcontent>"
        +"<colDesc><![CDATA[<?xml version='1.0'?><cols>\t"
        +"<col name='\u5217\u540d\u79f01' idx='1'" +
                " formate='format-number(.,\"#,##0.00\")' width='100'/>\t"
        +"<col name='\u5217\u540d\u79f02' idx='2' formate='.' width='100'/>"
        +"\t<col name='\u5217\u540d\u79f03' idx='3' formate='.' width='100'/>\t"
        +"<col name='\u5217\u540d\u79f04' idx='4' formate='.' width='100'/></cols>]]></colDesc>"
        +"<formate><![CDATA[<TABLE border=1><TBODY>"
        +"<TR><TD width=100 fIdx='1'>\u5217\u540d\u79f01</TD>"
        +"<TD width=100 fIdx='2'>\u5217\u540d\u79f02</TD><TD width=100 fIdx='3'>"
        +"\u5217\u540d\u79f03</TD><TD width=100 fIdx='4'>\u5217\u540d\u79f04</TD></TR>"
        +"</TBODY></TABLE>]]></formate>"
        +"</xmlcontent>"
		+"</root>";
        Document doc=XMLUtil.toXMLDoc(xml);
		// An empty contextPath leaves the path /test/ unchanged.
		System.out.println(ReqData.parse(doc,""));
	}
	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		// The context prefix, if present, has already been removed by parse.
		return path;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the action.
	 */
	public String getAction() {
		return action;
	}
	/**
	 * @return Returns the descFile.
	 */
	public String getDescFile() {
		return descFile;
	}
	/**
	 * @return Returns the formateFile.
	 */
	public String getFormateFile() {
		return formateFile;
	}
	/**
	 * @return Returns the viewFile.
	 */
	public String getViewFile() {
		return viewFile;
	}
    /**
     * @return Returns the desc.
     */
    public String getDesc() {
        return desc;
    }
	/**
	 * @return Returns the colDesc.
	 */
	public String getColDesc() {
		return colDesc;
	}
	/**
	 * @return Returns the formate.
	 */
	public String getFormate() {
		return formate;
	}
    /**
     * @return Returns the userDataDir.
     */
    public String getUserDataDir() {
        return userDataDir;
    }
}
