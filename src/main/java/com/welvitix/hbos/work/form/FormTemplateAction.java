/*
 * Serves HTML form templates kept in a per-table folder under the web application's real root
 * path. execute turns the URI's .viewhigh segment into id. When subFunc is "file" it lists the
 * template files for a table, and otherwise it returns one template's text. Both branches read the
 * body as UTF-8 and cut values out by tag offsets. Each value is checked with isPlainName before
 * it is joined into a path.
 */
package com.welvitix.hbos.work.form;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class FormTemplateAction extends Action {
	private static Logger LOG = Logger.getLogger(BaseVO.class);
	private String id = "";
	
	/**
	 * Uses the same URI rule as FormAction: the last segment must end in ".viewhigh", otherwise
	 * SysException is thrown.
	 */
	public String execute(HttpServletRequest request) {
		this.id = request.getRequestURI();
        LOG.debug("RequestURI:"+this.id);
        
        int slash = this.id.lastIndexOf("/");
        int period = this.id.lastIndexOf(".viewhigh");
        if(period >= 0 && period > slash) {
            this.id = this.id.substring(slash + 1, period);
            if(request.getParameter("subFunc") != null && request.getParameter("subFunc").trim().equals("file"))
            	return this.selectFormFile(request);
            else
            	return this.selectFormHtml(request);
        } else {
            throw new SysException("非法请求：" + this.id);
        }
	}
	
	/**
	 * Adds one <tr><td>name</td></tr> row per plain file ending in .html, .HTML or .htm. The match
	 * is case-sensitive, so ".Htm" is skipped. A missing folder makes listFiles return null,
	 * leaving tbody empty.
	 */
	private String selectFormFile(HttpServletRequest request) {
		String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        StringBuilder strPara = new StringBuilder();

        try {
            ServletInputStream in = request.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];

            for(int size = in.read(bytes); size > 0; size = in.read(bytes)) {
                out.write(bytes, 0, size);
            }

            strPara.append(out.toString("UTF-8"));
            LOG.debug("RequstXML:" + strPara);
        } catch (Exception ex) {
            LOG.error("Read data from " + request.getRemoteAddr());
            LOG.error("Create BaseVO instance failed：", ex);
        }
        
        // 12 is the length of "<table_code>".
        String tableCode=strPara.substring(strPara.indexOf("<table_code>")+12, strPara.indexOf("</table_code>"));
        if (!isPlainName(tableCode)) {
            throw new SysException("非法请求：" + this.id);
        }
        
        String root = request.getRealPath("/");
        // Ensures a separator between the real root and the relative folder path.
        if (!root.endsWith(File.separator)) root += File.separator;
        String filePath = root+"hbos/work/form/kindeditor/pj.plugins/表单模板/"+tableCode+"/";
        File file = new File(filePath);
		File[] files = file.listFiles();
		StringBuilder strXML = new StringBuilder();
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].isDirectory()&&(files[i].getName().endsWith(".html")||files[i].getName().endsWith(".HTML")||files[i].getName().endsWith(".htm"))) {
				strXML.append("<tr><td>" + files[i].getName() + "</td></tr>");
			}
		}
		xml=xml.replace("<tbody></tbody>", "<tbody>" + strXML + "</tbody>");
		return xml;
	}
	
	private String selectFormHtml(HttpServletRequest request) {
		String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        StringBuilder strPara = new StringBuilder();

        try {
            ServletInputStream in = request.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];

            for(int size = in.read(bytes); size > 0; size = in.read(bytes)) {
                out.write(bytes, 0, size);
            }

            strPara.append(out.toString("UTF-8"));
            LOG.debug("RequstXML:" + strPara);
        } catch (Exception ex) {
            LOG.error("Read data from " + request.getRemoteAddr());
            LOG.error("Create BaseVO instance failed：", ex);
        }
        
        String tableCode=strPara.substring(strPara.indexOf("<table_code>")+12, strPara.indexOf("</table_code>"));
        // 11 is the length of "<file_name>".
        String fileName=strPara.substring(strPara.indexOf("<file_name>")+11, strPara.indexOf("</file_name>"));
        if (!isPlainName(tableCode) || !isPlainName(fileName)) {
            throw new SysException("非法请求：" + this.id);
        }
        String root = request.getRealPath("/");
        if (!root.endsWith(File.separator)) root += File.separator;
        String filePath = root+"hbos/work/form/kindeditor/pj.plugins/表单模板/"+tableCode+"/"+fileName;
  
        // The file's text replaces the XML template entirely, so a missing file yields an empty
        // response instead of an error element.
        xml = readFileByChars(filePath).toString();
		return xml;
	}
	
	/**
	 * Rejects names containing '/', '\\' or ':' and the exact name "..", so the value cannot add
	 * further path segments. For example, "a/b" fails, while "x.html" and "" pass.
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0 && !name.equals("..");
	}
	
	/**
	 * Reads the file in 30-char chunks with the platform default charset and drops '\r' from
	 * chunks that go through the per-character loop. Any exception is printed and the text read so
	 * far is returned.
	 */
	public StringBuilder readFileByChars(String fileName) {
		StringBuilder sbHtml = new StringBuilder();
		Reader reader = null;
		File file = new File(fileName);
		try {
			char[] tempchars = new char[30];
			int charread = 0;
			reader = new InputStreamReader(new FileInputStream(fileName));
			while ((charread = reader.read(tempchars)) != -1) {
				// copy the chunk as is unless it may contain '\r', which is dropped
				if ((charread == tempchars.length) && (tempchars[tempchars.length - 1] != '\r')) {
					sbHtml.append(tempchars);
				} else {
					for (int i = 0; i < charread; i++) {
						if (tempchars[i] == '\r') {
							continue;
						} else {
							sbHtml.append(tempchars[i]);
						}
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// The reader is closed even after a failure, and an error during close is ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return sbHtml;
	}

}
