/*
 * Stores custom print layouts sent as an XML request body. execute parses the body into ReqData,
 * builds a directory from the WEB-INF path, the user data directory and the requested path, and
 * creates it if missing. By action name it then writes either a description file plus a formate
 * file (via DescData), or a formate file plus an XSLT view file (via PrintFormateData and
 * ColDefine). Each path is checked with isInside before use, and every outcome is answered with
 * the small XML reply from getMsg.
 */
package com.welvitix.base.mvc.control.print;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.mvc.control.print.col.ColDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CustomPrintAction extends Action {
	private static Logger LOG = Logger.getLogger(CustomPrintAction.class);

	/**
	 * Paths are joined by plain string concatenation, so the user data directory and path must
	 * carry their own separators. An action other than SaveDesc or SaveView writes nothing and
	 * returns the failure reply.
	 */
	public String execute(HttpServletRequest request) {
		ReqData req = parse(request);
		LOG.debug("request:" + req);

		String basePath = ActionServlet.getWebInfPath();
		String path = basePath + req.getUserDataDir()
				+ req.getPath();
		// The directory itself may equal the WEB-INF path, so allowSame is true here but false for
		// the files below.
		if (!isInside(basePath, path, true)) {
			LOG.error("目录不在允许范围内[" + path + "]");
			return getMsg(false);
		}
		File filePath = new File(path);
		// A directory that cannot be created raises SysException instead of returning the failure
		// reply.
		if (!filePath.exists()) {
			boolean ok = filePath.mkdirs();
			if (!ok) {
				LOG.error("创建目录失败[" + path + "]");
				throw new SysException("初始化自定义打印操作失败");
			}
		}
		String file;
		boolean ok;
		if ("SaveDesc".equals(req.getAction())) {
			DescData data = new DescData(req.getDesc());
			file = path + req.getDescFile();
			LOG.debug("Print desc data file:" + file);
			if (!isInside(basePath, file, false)) {
				LOG.error("文件不在允许范围内[" + file + "]");
				return getMsg(false);
			}
			// ok is reassigned by the next save, so the reply reflects only whether the formate
			// file was written.
			ok = PrintFileUtil.saveFileContent(file, data.getDescFileContent());
			LOG.debug("Save desc file " + ok);

			file = path + req.getFormateFile();
			LOG.debug("Print formate data file:" + file);
			if (!isInside(basePath, file, false)) {
				LOG.error("文件不在允许范围内[" + file + "]");
				return getMsg(false);
			}
			ok = PrintFileUtil.saveFileContent(file, data.getFormateFileContent());
			LOG.debug("Save formate file " + ok);

			return getMsg(ok);
		} else if ("SaveView".equals(req.getAction())) {
			PrintFormateData data = new PrintFormateData(req.getFormate());
			file = path + req.getFormateFile();
			LOG.debug("Print formate data file:" + file);
			if (!isInside(basePath, file, false)) {
				LOG.error("文件不在允许范围内[" + file + "]");
				return getMsg(false);
			}
			ok = PrintFileUtil.saveFileContent(file, data.getFormateFileContent());
			LOG.debug("Save formate file " + ok);

			ColDefine define = ColDefine.getColDefine(req.getColDesc());
			file = path + req.getViewFile();
			LOG.debug("Print view data file:" + file);
			if (!isInside(basePath, file, false)) {
				LOG.error("文件不在允许范围内[" + file + "]");
				return getMsg(false);
			}
			ok = PrintFileUtil.saveFileContent(file, data.getXSLTFileContent(define));
			LOG.debug("Save view file " + ok);

			return getMsg(ok);
		}
		return getMsg(false);
	}

	/**
	 * Reads the whole body in 1024-byte chunks until read returns -1 or 0, decodes it as UTF-8 and
	 * parses it with Xerces.
	 */
	private static ReqData parse(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		StringBuffer strXML = null;
		DOMParser parser = new DOMParser();
		try {
			// refuse DOCTYPE declarations so no external entities are resolved
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			ServletInputStream in = request.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int size = in.read(bytes);
			while (size > 0) {
				out.write(bytes, 0, size);
				size = in.read(bytes);
			}
			strXML = new StringBuffer(500);
			strXML.append(out.toString("UTF-8"));

			LOG.debug("RequstXML:" + strXML);
			// A read or parse exception is only logged; ReqData.parse still receives whatever
			// document the parser holds.
			parser.parse(new InputSource(new StringReader(strXML.toString())));
		} catch (Exception ex) {
			LOG.error("解析请求数据失败", ex);
		}
		Document doc = parser.getDocument();
		return ReqData.parse(doc, contextPath);
	}

	/**
	 * Resolves both paths canonically, which removes . and .. segments, then accepts the target
	 * only if it lies under the base. Example: base /app/WEB-INF and target /app/WEB-INF/u/../../x
	 * resolve to /app/x, which fails. A path that cannot be resolved returns false.
	 */
	private static boolean isInside(String base, String target, boolean allowSame) {
		try {
			String baseDir = new File(base == null ? "" : base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			if (allowSame && targetPath.equals(baseDir)) {
				return true;
			}
			// The trailing separator keeps a sibling such as /app/WEB-INF2 from matching the
			// prefix /app/WEB-INF.
			String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir
					+ File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException ex) {
			LOG.error("解析路径失败[" + target + "]", ex);
			return false;
		}
	}

	/**
	 * Both replies share one template; replaceAll fills either the msg or the error element and
	 * leaves the other empty.
	 */
	private static String getMsg(boolean success) {
		if (success) {
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<msg/>", "<msg>操作成功</msg>");
		} else {
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", "<error>操作失败</error>");
		}
	}
}
