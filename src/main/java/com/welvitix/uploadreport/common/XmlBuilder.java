package com.welvitix.uploadreport.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 
 * 
 * Document:生成DOM树节点或DOM树文档或DOM树
 * 
 */
public class XmlBuilder {

	private Document doc = null; // document

	/**
	 * 创建Document
	 * 
	 * @return
	 */
	public Document createDocument() {

		DocumentBuilder db;
		DocumentBuilderFactory dbf = null;

		dbf = DocumentBuilderFactory.newInstance();
		db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}

		// If creating the builder fails, db stays null and this line throws a
		// NullPointerException. The configuration error is only printed.
		doc = db.newDocument();

		return doc;
	}

	/**
	 * 创建根节点
	 * 
	 * @param tagName
	 * @return
	 */
	public Element createRootElement(String tagName) {
		// createDocument or setDocument must run first. Otherwise doc is null and every factory
		// method throws a NullPointerException.
		Element root = doc.createElement(tagName);
		doc.appendChild(root);
		return root;
	}

	/**
	 * 创建节点
	 * 
	 * @param tagName
	 * @return
	 */
	public Element createElement(String tagName) {
		return doc.createElement(tagName);
	}

	/**
	 * 为指定的父节点增加节点
	 * 
	 * @param parentNode
	 * @param tagName
	 * @return
	 */
	public Element addElement(Element parentNode, String tagName) {
		// The new element belongs to doc, so parentNode must come from the same document or
		// appendChild will throw a DOMException.
		Element element = doc.createElement(tagName);
		parentNode.appendChild(element);
		return element;
	}

	/**
	 * 为指定的节点增加<属性名称,属性值>
	 * 
	 * @param element
	 * @param attributeName
	 * @param attributeValue
	 * @return
	 */
	public Element addAttribute(Element element, String attributeName,
			String attributeValue) {
		element.setAttribute(attributeName, attributeValue);
		return element;
	}

	/**
	 * 为指定的节点增加文本节点
	 * 
	 * @param element
	 * @param value
	 * @return
	 */
	public Text addElementValue(Element element, String value) {

		Text text = doc.createTextNode(value);
		element.appendChild(text);
		return text;
	}

	public void setDocument(Document doc) {
		this.doc = doc;
	}

	public Document getDocument() {
		return doc;
	}

	public Element findElement(String elementName) {

		return null;
	}

	/**
	 * 
	 * @param out
	 *            输出流
	 * @throws IOException
	 */
	public void write(OutputStream out) throws IOException {
		try {
			// 将DOM数据模型转换为DOMSource对象,以及用于输出的流对象(StreamResult) ,然后使用转换器(Transformer)
			// 将二者写入到输出流(OutputStream)中
			DOMSource doms = new DOMSource(doc);
			StreamResult sr = new StreamResult(out);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			Properties props = t.getOutputProperties();
			// The stated encoding is also used to encode the characters, so text outside GB2312
			// cannot be written as-is.
			props.setProperty(OutputKeys.ENCODING, "gb2312");
			t.setOutputProperties(props);
			t.transform(doms, sr);
		} catch (TransformerConfigurationException tce) {
			throw new IOException(tce.getMessage());
		}

		catch (TransformerException te) {
			throw new IOException(te.getMessage());
		}
	}

	/**
	 * 对输出的DOMTree写文件 将XML文件输出到指定文件中
	 * 
	 * @param pathname
	 *            文件路径
	 * @throws IOException
	 */
	public void write(String pathname) throws IOException {
		try {
			// pathname must be an absolute file: URI such as "file:/D:/out.xml". A plain path
			// makes new File(URI) throw IllegalArgumentException. A URI syntax error is thrown
			// as an IOException, and nothing is written.
			URI u = new URI(pathname);

			File outFile = new File(u);

			// An existing file is deleted, then recreated when the FileOutputStream opens. A new
			// file is created empty first. Either way the stream truncates.
			if (outFile.exists()) {
				outFile.delete();
			} else {
				outFile.createNewFile();
			}

			FileOutputStream outStream = null;

			try {
				outStream = new FileOutputStream(outFile);
				write(outStream);
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Same as write(String) but takes a plain file path. Every error, including I/O, is printed
	 * and then rethrown to the caller.
	 */
	public void write2(String pathname) throws IOException {
		{
			try {
				File outFile = new File(pathname);
				if (outFile.exists()) {
					outFile.delete();
				} else {
					outFile.createNewFile();
				}
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(outFile);
					write(outStream);
				} catch (Throwable ex) {
					ex.printStackTrace();
					throw ex;
				} finally {
					if (outStream != null) {
						outStream.close();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

}
