/*
 * Turns a column description XML string into a list of ColData and looks columns up by index.
 * getColDefine parses the string with XMLUtil and reads every col element inside cols elements
 * under the root. It adds one ColData per col through add, which keeps only the first column for
 * each index. find then returns the column with a given index or throws SysException.
 */
package com.welvitix.base.mvc.control.print.col;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.print.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ColDefine {
	private static Logger LOG = Logger.getLogger(ColDefine.class);
	
	/**
	 * Raw list of ColData in insertion order; add is its only writer.
	 */
	private List cols = null;
	
	public ColDefine() {
		cols = new ArrayList();
	}
	
	public void add(ColData col)
	{
		// contains uses ColData.equals, so a later column whose index is already present is
		// ignored rather than replacing the first.
		if(!cols.contains(col))
			cols.add(col);
	}
	/**
	 * Linear search. For example, with columns at idx 1 and 3, find(2) throws SysException.
	 */
	public ColData find(int idx)
	{
		for (int i = 0; i < cols.size(); i++) {
			ColData col = (ColData)cols.get(i);
			if(idx==col.getIdx())
				return col;
		}
		throw new SysException("未定义的数据列索引值["+idx+"]");
	}
	
	/**
	 * 获取打印信息列描述bean
	 * @param xmlData 打印信息列描述Xml格式数据
	 * @return 打印信息列描述bean
	 */
	public static ColDefine getColDefine(String xmlData)
	{
		Document doc=XMLUtil.toXMLDoc(xmlData);
		
		ColDefine define = new ColDefine();
		
		// The root element must be the first child, and only its cols children are searched.
		Node root = doc.getFirstChild();
		NodeList nodes = root.getChildNodes();
		
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if(node.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			String tagName = node.getNodeName();
			if("cols".equalsIgnoreCase(tagName))
			{
				NodeList cols= node.getChildNodes();
				
				for (int j = 0; j < cols.getLength(); j++) {
					Node col = cols.item(j);
					if(col.getNodeType()!=Node.ELEMENT_NODE||!"col".equalsIgnoreCase(col.getNodeName()))
						continue;
					String name=null;
					int idx = 0;
					// Defaults: a col without idx gets 0, and one without width gets 100.
					int width = 100;
					
   	  	            NamedNodeMap nnm = col.getAttributes();
	  				for (int k = 0; k < nnm.getLength(); k++) {
			   	  	    Node att =nnm.item(k);
   					    String nn = att.getNodeName();
						String nv = att.getNodeValue();
						if ("name".equalsIgnoreCase(nn)) {
							if(nv == null)
							{
								LOG.error("缺少名称属性值");
								throw new SysException("错误的打印列描述信息");
							}
							name = nv;
						} else if ("idx".equalsIgnoreCase(nn)) {
							// A non-numeric idx aborts the whole description with SysException. A
							// bad width below is only logged and keeps 100, so width='wide' yields
							// 100.
							try{
							    idx = Integer.parseInt(nv);
							}
							catch(NumberFormatException e)
							{
								LOG.error("无效的列索引值",e);
								throw new SysException("错误的打印列描述信息");								
							}
						} else if ("width".equalsIgnoreCase(nn)) {
							try{
							width = Integer.parseInt(nv);
							}
							catch(NumberFormatException e)
							{
								LOG.error("无效的列宽度值",e);
							}
						} 
	  				}
			  		
					// A col lacking a name attribute is still added with a null name, which
					// ColData.getName reports as empty.
					ColData data = new ColData(name,idx,width);
					define.add(data);
				}
			}			
		}
		
		return define;
	}
	
}
