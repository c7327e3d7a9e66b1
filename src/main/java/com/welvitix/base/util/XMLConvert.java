/*
 * Turns an XML data string into HTML by building an XSLT stylesheet at run time and applying it.
 * convert maps a page path ending in .html or .htm to an .xsl path under the web application root.
 * genBaseXSLT checks that this path stays inside the root, cuts the colgroup, thead and tbody
 * pieces out of the file and splices them into the shared mainTable.xsl template, with a thead
 * found in the XML taking precedence. The built stylesheet goes to the JAXP transformer, and
 * addFlag then appends HTML comment markers for total and primary-key data found in the XML. One
 * shared instance is reached through getInstance.
 */
package com.welvitix.base.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

import com.welvitix.base.mvc.control.ActionServlet;

public class XMLConvert {
	/** FILE_CHARSET 表示读入XSL文件的编码 */
	private final String FILE_CHARSET = "GBK";
	/** URI_CHARSET 表示解码文件路径需要使用的编码 */
	private final String URI_CHARSET = "GBK";
	
	/** 实现 JVM 对懒汉单例模式的支持 */
	private static class XMLConvertHolder {
		/**
		 * Created once, when the holder class is first initialised on the first getInstance call;
		 * JVM class initialisation gives concurrent first callers the same single instance.
		 */
		private static XMLConvert instance = new XMLConvert();
	}

	public static XMLConvert getInstance() {
		return XMLConvertHolder.instance;
	}
	
	/** 私有构造，仅供单例持有类使用 */
	private XMLConvert() {
	}
	
	/** 正则查找与字符串替换工具 */
	private static class PatternUtil{
		/** 判断regex的表达式中input上是否存在标签，flags上是查找选项，如果不用可以填写0 */
		public static boolean find(String input, String regex, int flags){
			Pattern p = Pattern.compile(regex, flags);
			Matcher matcher = p.matcher(input);
			return matcher.find();
		}
		
		/** 返回 input上regex的正则加载标签 的起始位置,flags上是查找选项，如果不用可以填写0,找不到返回-1 */
		public static int search(String input, String regex, int flags){
			Pattern p = Pattern.compile(regex, flags);	//准备匹配模式
			Matcher matcher  = p.matcher(input);		//开始执行匹配
			if(matcher.find()){
				return matcher.start();
			} else{
				return -1;
			}
		}
		
		/** 将 input上标签的首次出现的譬如:<flag/>替换为 repalcement上的字段,
		 * flags上是查找选项，在试图匹配输入序列的下一个子序列时用到的一些选项，如果不用可以填写0 */
		public static String replaceFirst(String input, String regex,String replacement, int flags){
			Pattern p = Pattern.compile(regex, flags);
			Matcher matcher = p.matcher(input);
			// The replacement follows Matcher rules, so '$' and '\' in it act as group references
			// and escapes rather than literal text.
			return matcher.replaceFirst(replacement);
		}
		
		/**  将第一次出现的 startFlag 和 endFlag之间的部分，替换为replacement，获取返回一个新的字符串。*/  
		public static String replaceFirst(String input, String startFlag, String endFlag, String replacement) {
			// Both markers are found independently and case-sensitively at their first occurrence,
			// and the markers themselves are replaced too. For example, input "a<tbody>x</tbody>b"
			// with replacement "R" gives "aRb".
			int iStartPos = input.indexOf(startFlag);
			int iEndPos = input.indexOf(endFlag);
			if(iStartPos == -1 || iEndPos == -1) {
				return input;
			}
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append(input.substring(0, iStartPos) );
			sbTemp.append(replacement);
			sbTemp.append(input.substring(iEndPos + endFlag.length()) );
			
			return sbTemp.toString();
		}
		
		/** 将第一次出现的 flag处,替换为replacement，获取返回一个新的字符串。 */
		public static String replaceFirst(String input, String flag, String replacement){
			int iStartPos = input.indexOf(flag);
			// Computed before the check; when flag is missing iStartPos is -1, which the first
			// test catches. For example, "<t><thead/></t>" with replacement "X" gives "<t>X</t>".
			int iEndPos = iStartPos + flag.length();
			if(iStartPos == -1 || iEndPos == -1) {
				return input;
			}
			StringBuffer sbTemp = new StringBuffer();
			
			sbTemp.append(input.substring(0, iStartPos) );
			sbTemp.append(replacement);
			sbTemp.append(input.substring(iEndPos) );
			
			return sbTemp.toString();
		}
		
		/** 将 input上所有匹配regex的字段 替换为 repalcement上的字段, flags上是查找选项，如果不用可以填写0 */
		public static String replaceAll(String input, String regex,String replacement, int flags){
			Pattern p = Pattern.compile(regex, flags);
			Matcher matcher = p.matcher(input);
			return matcher.replaceAll(replacement);
		}
	}
	
	public String convert(String xmlText, String xslShortPath) throws Exception{
		try{
			// The match is anchored at the end and case-insensitive, so "list/main.HTML" becomes
			// "list/main.xsl"; a path already ending in .xsl passes both steps unchanged.
			xslShortPath = PatternUtil.replaceFirst(xslShortPath,
					"(\\.html)$", ".xsl", Pattern.CASE_INSENSITIVE);
			xslShortPath = PatternUtil.replaceFirst(xslShortPath, 
					"(\\.htm)$", ".xsl", Pattern.CASE_INSENSITIVE);
			
			String xsltText = genBaseXSLT(xmlText, xslShortPath);
			String htmlText = convertXMLToHTML(xmlText, xsltText);
			htmlText = addFlag(xmlText,htmlText);
			return htmlText;
		} catch(Exception e) {
			// The stack trace is printed and the same exception is rethrown, so callers still see
			// the failure.
			e.printStackTrace();
			
			throw e;
		}
	}
	
	/** 根据XML文件数据和XSL文件数据创建HTML文件内容。 */  
	private String convertXMLToHTML(String strXMLText, String strXSLText) throws TransformerConfigurationException, TransformerException{  
		// Both the data and the generated stylesheet come from in-memory strings, wrapped as SAX
		// sources.
		InputSource xmlInput = new InputSource(new StringReader(strXMLText));
		InputSource xslInput = new InputSource(new StringReader(strXSLText));
		Source xmlSource = new SAXSource(xmlInput);
		Source xslSource = new SAXSource(xslInput);

		TransformerFactory transFactory = TransformerFactory.newInstance(); // 工厂类    
		// An empty ACCESS_EXTERNAL_DTD value allows no protocol for external DTDs. Factories that
		// do not know the attribute throw IllegalArgumentException, which is ignored so the
		// transform still runs.
		try {
			// 禁止加载外部DTD
			transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (IllegalArgumentException e) {
			// 实现不支持该属性时保持默认
		}
		// The stylesheet is compiled anew on each call, because its text is generated per request.
		Transformer transformer = transFactory.newTransformer(xslSource); // 初始化模板    
		StreamResult result = new StreamResult(new StringWriter()); // 转换后的结果输出流    
		transformer.transform(xmlSource, result); // 进行转换    
		String htmlText = result.getWriter().toString(); // 从流中获取结果    

		return htmlText;  
	} 
	
	/** 从指定的全路径文件 fileFullPath中读取文件内容 */
	private String readFile(String fileFullPath, String charset) throws IOException {
		FileInputStream fileInput;
		InputStreamReader streamReader;
		BufferedReader reader = null;
		
		try {
			// The path is URL-decoded with GBK first, so %xx escapes become characters and '+'
			// becomes a space, matching the decoding in checkInsideAppRoot.
			fileInput = new FileInputStream(URLDecoder.decode(fileFullPath, URI_CHARSET));
			streamReader = new InputStreamReader(fileInput, charset);
			reader = new BufferedReader(streamReader);
			
			StringBuffer sbFileContent = new StringBuffer();
			String strLine;
			
			while((strLine = reader.readLine()) != null){
				// Lines are rejoined with '\n', so CR/LF endings are normalised and each line, the
				// last included, ends with a newline.
				sbFileContent.append(strLine).append('\n');
			}
			
			return sbFileContent.toString();
		} catch(IOException ioExp) {
			throw ioExp;	//在此处捕获异常，只是为了关闭文件输入流。
		} finally{
			// Closing the BufferedReader also closes the wrapped reader and file stream; reader is
			// still null if opening the file threw.
			if(reader != null){
				reader.close();
			}
		}
	}

	/** 返回 Web 应用根目录的路径 */
	private String getAppRootPath(){
		String appRootPath = ActionServlet.getWebInfPath();
		// Only one trailing separator is stripped, so that joining with File.separator does not
		// double it.
		if(appRootPath.endsWith("/") || appRootPath.endsWith("\\")){
			appRootPath = appRootPath.substring(0, appRootPath.length() - 1);
		}
		
		return appRootPath;
	}
	
	/** 获取指定XSL文件的路径 */
	private String getUniqueXSLFilePath(String shortPath){
		String appRootPath = getAppRootPath();
		
		// For example, root "/app" and short path "/page/list.xsl" join to "/app" + File.separator
		// + "page/list.xsl".
		if(shortPath.startsWith("/") || shortPath.startsWith("\\")){
			shortPath = shortPath.substring(1);
		}
		
		return appRootPath + File.separator + shortPath;
	}

	/** 确认文件路径位于 Web 应用根目录之内 */
	private void checkInsideAppRoot(String fileFullPath) throws IOException {
		// Canonical files resolve '..' segments and symbolic links, and Path.startsWith compares
		// whole name elements. So "/app2/x.xsl" is not inside "/app", while "/app/sub/../x.xsl"
		// is.
		File base = new File(URLDecoder.decode(getAppRootPath(), URI_CHARSET)).getCanonicalFile();
		File target = new File(URLDecoder.decode(fileFullPath, URI_CHARSET)).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("XSL file path is outside the application root: " + fileFullPath);
		}
	}

	/** MAIN_TB_XSL_PATH 该变量记录通用XSL文件的相对路径，基于 Web 应用根目录 */
	private final String MAIN_TB_XSL_PATH = "base/xsl/mainTable.xsl";
	/** 获取基础表格 XSL 文件的路径 */
	private String getMainTableXSLFilePath() {
		String appRootPath = getAppRootPath();

		return appRootPath + File.separator + MAIN_TB_XSL_PATH;
	}
	
	/** 追加标签 */
	private String addFlag(String xmlText,String htmlText) {
		final String regex = "flag";
		// The template is "<!-- flag -->". Replacing the word flag turns it into a marker such as
		// "<!-- <total>12</total> -->" or "<!-- PK -->".
		final String template = "<!-- "+regex+" -->";
		
		StringBuffer sbTemp = new StringBuffer();
		int iTFlagStart = PatternUtil.search(xmlText, "<total>", Pattern.CASE_INSENSITIVE); 
		
		//添加行数据获取标识
		if(iTFlagStart != -1){
			int iTFlagEnd = PatternUtil.search(xmlText, "</total>", Pattern.CASE_INSENSITIVE);
			// Moves the end past the closing tag so the copied substring includes </total>.
			iTFlagEnd += "</total>".length();
			
			String flagTotal = PatternUtil.replaceFirst(template, regex, xmlText.substring(iTFlagStart, iTFlagEnd),Pattern.CASE_INSENSITIVE);
			sbTemp.append(flagTotal);
			
		}
		
		//添加主键值获取标识
		if(PatternUtil.find(xmlText, "<pk>", Pattern.CASE_INSENSITIVE)){
			String flagPK = PatternUtil.replaceFirst(template, regex, "PK",Pattern.CASE_INSENSITIVE);
			sbTemp.append(flagPK);
		}
		
		// Markers follow the transformed HTML, the total marker before the PK marker; with neither
		// tag in the XML the HTML is returned unchanged.
		return htmlText + sbTemp.toString();
	}
	
	/** 生成适用于 XSL 转换应用的基础 XSL 文件，该文件仅用于构造子功能，提升复用度 */
	private String genBaseXSLT(String xmlText, String xslShortPath) throws IOException{
		//colgroup直接copy
		String uniqueXSLFile = getUniqueXSLFilePath(xslShortPath);
		// Runs before the file is read, so a short path that leaves the application root fails
		// with IOException.
		checkInsideAppRoot(uniqueXSLFile);
		String uXSLText = this.readFile(uniqueXSLFile,FILE_CHARSET);
		
		int iColStart = PatternUtil.search(uXSLText, "<colgroup>", Pattern.CASE_INSENSITIVE);
		// End offsets are computed even when a tag is absent; they are only used after the
		// matching start index is checked.
		int iColEnd = PatternUtil.search(uXSLText, "</colgroup>", Pattern.CASE_INSENSITIVE) 
																																	+ "</colgroup>".length();
		int iTheadStart = PatternUtil.search(uXSLText, "<thead>", Pattern.CASE_INSENSITIVE);
		int iTheadEnd = PatternUtil.search(uXSLText, "</thead>", Pattern.CASE_INSENSITIVE) 
																																	+ "</thead>".length();
		int iTbodyStart = PatternUtil.search(uXSLText, "<tbody>", Pattern.CASE_INSENSITIVE);
		int iTbodyEnd	= PatternUtil.search(uXSLText, "</tbody>", Pattern.CASE_INSENSITIVE)
																																	+ "</tbody>".length();
		
		//获取<colgroup>的一段
		String strCol = "";
		if(iColStart != -1){
			strCol = uXSLText.substring(iColStart, iColEnd);
		}
		
		//获取<thead>的一段
		String strHead = null;
		String strBody = null;
		if(iTheadStart != -1){
			strHead = uXSLText.substring(iTheadStart, iTheadEnd);
		}
		
		//获取<tbody>的一段
		if(iTbodyStart != -1){
			strBody = uXSLText.substring(iTbodyStart, iTbodyEnd);
		}
		
		//获取xml的<thead>的一段
		int iXMLTStart = PatternUtil.search(xmlText, "<thead>", Pattern.CASE_INSENSITIVE);
		int iXMLTEnd = PatternUtil.search(xmlText, "</thead>", Pattern.CASE_INSENSITIVE) 
																																+ "</thead>".length();
		// A thead inside the XML data replaces the one taken from the page XSL file.
		if(iXMLTStart != -1){
			strHead = xmlText.substring(iXMLTStart, iXMLTEnd);
		}
		
		//将原始新的内容放到Base模板中去
		String xslBase = this.readFile(getMainTableXSLFilePath(),FILE_CHARSET);
		if(strHead != null)
			xslBase = PatternUtil.replaceFirst(xslBase,"<thead/>",strCol+strHead);
		if(strBody != null)
			xslBase = PatternUtil.replaceFirst(xslBase, "<tbody>", "</tbody>", strBody);
		
		return xslBase;
	}
}
