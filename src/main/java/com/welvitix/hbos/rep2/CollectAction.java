/*
 * Handles collection-plan requests, picking a branch from the URI name before ".viewhigh". For
 * repRepCollectSave, func=data replaces a plan's stored XML through SQLComplex statements keyed by
 * the BaseVO id, while any other func streams the request body into a .cll file under
 * WEB-INF/Data. Every other name stores the posted XML, runs companion statements and returns the
 * fetched rows as a tbody. XML of 4000 characters or more is cut by splitVector into chunks, each
 * inserted by its own call on one pooled connection that is committed once and released in
 * finally.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.core.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 采集计划收集数据
 */

public class CollectAction extends Action
{
  /** 默认XML数据 */
  public final static String xml=
    "<?xml version='1.0' encoding='GBK'?>"
    + "<root>"
    + "<msg/>"
    + "<error/>"
    + "<record><total/></record>"
    + "<activeHead/>"
    + "<thead/>"
    + "<tbody></tbody>"
    + "</root>";
  
//处理请求
  @Override
  public String execute(HttpServletRequest request)
  {
    // For /app/repRepCollectSave.viewhigh, slash precedes the name and period marks the suffix, so
    // id becomes repRepCollectSave; a URI without the suffix, or with it before the last slash, is
    // rejected.
    String id=request.getRequestURI();
    int slash=id.lastIndexOf("/");
    int period=id.lastIndexOf(".viewhigh");
    if (period < 0 || period <= slash)
    {
      throw new SysException("非法请求："+id);
    }
    id=id.substring(slash+1, period);
    
    if("repRepCollectSave".equals(id)) {
    	String path = ActionServlet.getWebInfPath() + "/Data";
    	// Parameters pass through getStr, so a missing one becomes the text "null" rather than
    	// null; func is read undecoded.
    	String comp_code=getStr(request.getParameter("comp_code"));
    	String copy_code=getStr(request.getParameter("copy_code"));
    	String acct_year=getStr(request.getParameter("acct_year"));
    	String report_code=getStr(request.getParameter("report_code"));
    	String collect_code=getStr(request.getParameter("collect_code"));
    	String collect_name=getStr(request.getParameter("collect_name"));
    	String collect_explain=getStr(request.getParameter("collect_explain"));
    	String sys_code=getStr(request.getParameter("sys_code"));
    	String mod_code=getStr(request.getParameter("mod_code"));
    	String func=request.getParameter("func");
    	
    	//获取场景收集
    	if("data".equals(func)) {
    		
    	    BaseVO value = new BaseVO(request);
    	    Vector vt=new Vector();
    	    int i = 0;
    	    String xmlstr=value.getXML();//获得XML数据
            Connection conn = ConnectionPool.get();// 数据库联接
    	    SQLFetcher sf = new SQLFetcher(conn);// 通用数据访问
    	    vt.addElement(comp_code);
    	    vt.addElement(copy_code);
    	    vt.addElement(acct_year);
    	    vt.addElement(report_code);
    	    vt.addElement(collect_code);
    	    vt.addElement(collect_name);
    	    vt.addElement(collect_explain);
    	    vt.addElement(mod_code);
            try
            {
		    	// Runs the _del statement with the eight parameters in this order before any
		    	// insert; nothing is committed until every statement has run.
		    	sf.init(SQLComplex.fetch(value.getID()+"_del"), vt);
		    	// Shorter XML goes in one call, bound first and followed by the same eight
		    	// parameters.
		    	if (xmlstr.length()<4000)
		    	{
		    	      vt.add(0, xmlstr);//将xml数据加在第一个元素
		    	      sf.init(SQLComplex.fetch(value.getID()), vt);
		    	      if (sf.getUpdateCount() > 0) i++;
		    	}
		    	else//xmlstr的大小超出了4000个字符长度限制之后，分割成多个vector
		    	{
		    	        // Each chunk vector holds only its XML piece, so the eight parameters are
		    	        // appended to keep the bind order of the single-call case.
		    	        Vector mvt=splitVector(xmlstr,"record",3900);
		    	        for (int j=0; j<mvt.size(); j++)
		    	        {
		    	           Vector vt1=(Vector)mvt.elementAt(j);
		    	           vt1.addElement(comp_code);
		    	           vt1.addElement(copy_code);
		    	           vt1.addElement(acct_year);
		    	           vt1.addElement(report_code);
		    	           vt1.addElement(collect_code);
		    	           vt1.addElement(collect_name);
		    	           vt1.addElement(collect_explain);
		    	           vt1.addElement(mod_code);
		    	           sf.init(SQLComplex.fetch(value.getID()), vt1);
		    	        }
		       if (sf.getUpdateCount()>0) i++;
		
		} // 提交录入结果
            // Reached only after the delete and every insert succeed; a SQLException skips the
            // commit and returns the converted error instead.
            conn.commit();
    	} catch (SQLException ex)
        {
            return xml.replaceAll("<error/>",
                    SQLUtils.convertSQLException(ex));
        } finally
        {
            ConnectionPool.release(conn);
        }
        return xml.replaceAll("<msg/>",
                "<msg>" + "操作成功" + "</msg>");

    	}

		try {
			// For any func other than data, the raw request body becomes the content of
			// Data/comp/sys/copy/year/ReportSum/report_comp_year_collect.cll.
			InputStream inStream = request.getInputStream(); // 得到上传内容的字节流
			if (inStream != null) {
				int bytesRead = 0;
				// Each read fills at most this buffer and is written straight out, so uploads
				// larger than it still arrive whole.
				byte[] attachByte = new byte[10240000];

				path = path + "/" + comp_code + "/" + sys_code + "/"
						+ copy_code + "/" + acct_year;

				File target = new File(path
						+ "/ReportSum/" + report_code + "_" + comp_code + "_"
						+ acct_year + "_" + collect_code + ".cll");
				// Both paths are resolved canonically, so a target that resolves outside
				// WEB-INF/Data is refused before any file is opened.
				if (!isInside(new File(ActionServlet.getWebInfPath() + "/Data"), target)) {
					return xml.replaceAll("<error/>", "<error>" + "非法路径" + "</error>");
				}
				// FileOutputStream creates or truncates the file; if the ReportSum directory does
				// not exist, the exception message becomes the reply's error.
				OutputStream outStream = new FileOutputStream(target);
				while ((bytesRead = inStream.read(attachByte)) != -1)
					outStream.write(attachByte, 0, bytesRead);

				outStream.close();
				inStream.close();

				attachByte = null;
			} // end of if
		} catch (Exception e) {
		    // replace rather than replaceAll, so a message containing $ or a backslash is inserted
		    // literally.
		    return xml.replace("<error/>", "<error>" + e.getMessage() + "</error>");
		} // 读入上传字节流
		
		return xml.replaceAll("<msg/>", "<msg>" + "操作成功" + "</msg>");
    } else {
    
	    BaseVO value = new BaseVO(request);
	    Vector vt=new Vector();
	    int i = 0;

	    String xmlstr=value.getXML();//获得XML数据
        Connection conn = ConnectionPool.get();// 数据库联接
	    SQLFetcher sf = new SQLFetcher(conn);// 通用数据访问
        try
        {
           // Runs _pre with no bind values; in this branch each insert binds the XML piece alone.
           sf.init(SQLComplex.fetch(value.getID()+"_pre"), null);
           if (xmlstr.length()<4000)
           {
              vt.addElement(xmlstr);//将xml数据加在向量中
              sf.init(SQLComplex.fetch(value.getID()), vt);
              if (sf.getUpdateCount() > 0) i++;
           }
           else//xmlstr的大小超出了4000个字符长度限制之后，分割成多个vector
           {
              Vector mvt=splitVector(xmlstr,"record",3900);
              for (int j=0; j<mvt.size(); j++)
              {
                 Vector vt1=(Vector)mvt.elementAt(j);
                 sf.init(SQLComplex.fetch(value.getID()), vt1);
              }
              if (sf.getUpdateCount()>0) i++;
            }
            // _cal runs after the inserts, and its rows are what the fetcher hands to assemble
            // below.
            sf.init(SQLComplex.fetch(value.getID()+"_cal"), null);
            
            
	        // 提交录入结果
            conn.commit();
            String[][] result = sf.getResultAsArray();

            String temp=assemble(sf.getAllColumnName(), result);//将查询结果装配成xml
            // replaceAll reads backslash and $ in a replacement as escapes and group references,
            // so both are escaped first; a cell holding a\b thus reaches the reply as a\b.
            temp=temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$","\\\\\\$");
            return xml.replaceAll("<tbody></tbody>", temp);
        } catch (SQLException ex)
        {
            return xml.replaceAll("<error/>",
                 SQLUtils.convertSQLException(ex));
        } finally
       {
            ConnectionPool.release(conn);
       }
    }
  }
  
  /**
   * 将数据库数据装配在XML中(通过指定表格结构)
   * @param   names   各字段名称，以'_'开头的为主键列
   * @param   data    从数据库中检出的数据
   * @return  String  XML
   */
  public static String assemble(String names[],String data[][])
  {
     // A null result yields an empty tbody, which leaves the template unchanged after
     // substitution.
     if(data==null) return "<tbody></tbody>";
     StringBuffer sb=new StringBuffer();
     sb.append("<tbody>");
     // Example: names {"_id","name"} and row {"7","x"} give
     // <tr><pk><id>7</id></pk><td>x</td></tr>; a null cell prints as "null".
     for (int i=0; i<data.length; i++)
     {
    	 sb.append("<tr>");
    	 //主键
    	 StringBuffer sb1=new StringBuffer();
    	 sb1.append("<pk>");
    	 for (int j=0;j<names.length;j++){
    		 if(names[j]!=null&&names[j].length()>0&&names[j].charAt(0)=='_')
    			 sb1.append("<").append(names[j].substring(1)).append(">").append(XmlUtils.xmlEscape(String.valueOf(data[i][j]))).append("</").append(names[j].substring(1)).append(">");
    	 }
    	 sb1.append("</pk>");
    	 // "<pk></pk>" is 9 characters, so the pk block is kept only when at least one key column
    	 // was written.
    	 if(sb1.length()>9)
    		 sb.append(sb1);
    	 //内容
     	 for (int j=0; j<data[i].length; j++)
     	    if(names[j]==null||names[j].length()<=0||names[j].charAt(0)!='_')//以'_'开头的主键列不输出为单元格
     	    	sb.append("<td>").append(XmlUtils.xmlEscape(String.valueOf(data[i][j]))).append("</td>");
     	 sb.append("</tr>");
     }
     sb.append("</tbody>");
     return sb.toString();
  }

/**
 * 将XML按照strlen长度截取，如果不足一个完整的para，那么长度自动截断到最后一个para的末尾
 * @param para String  段落的判断标志<router.....>ROUTER</router>
 * @param strlen int  XML的切割长度（不包括ROUTER,如果切割部分不足一个ROUTER，那么长度自动截断到ROUTER结尾）
 * @return Vector 返回切割后的一组字符串（放在vector里）
 */
  private static Vector C_splitVector(String strxml, String para, int strlen)
  {
    Vector realvt=new Vector();
    int i=0;
    int j=0;
    int L=para.length();
    int endi=0;
    int start=0;

    try
    {
      // Six characters drop "<root>" or "<root " when the root has attributes, in which case the
      // attribute text stays at the front of the first piece.
      String newstr=strxml.substring(6);   //删除"<root>"或者"<root..."信息,只剩下ROUTER信息
      newstr=newstr.substring(0,newstr.length()-7);//删除"</root>"，剩下字符是所有子节点ROUTER之和的字符串
      while (i < newstr.length()-1)
      {
        if ((i+strlen)>newstr.length())
        {
          endi=newstr.length();
        } else
        {
          endi=i+strlen;
        }
        String substr=newstr.substring(i,endi);/*截取出strlen长度的字符*/
        // Cuts after the last closing para tag in the window; L+3 adds the length of "</", para
        // and ">".
        j=substr.lastIndexOf("</"+para+">");/*得到一个如果长度大于strlen那么他的截取长度：j*/
        i=i+j+L+3;
        String elemstr=substr.substring(0,j+L+3);/*取出不超过strlen的全部子节点ROUTER*/
        // Only the first piece gets the original root; later pieces carry a continue element.
        if (start <= 0)
        {
          Vector vt=new Vector();
          if (strxml.charAt(5)=='>')//根节点是<root>这种形式
          {
            vt.addElement("<root>"+elemstr+"</root>");
          } else//根节点是<root ...>这种形式
          {
            vt.addElement("<root "+elemstr+"</root>");//在末尾加上xml结束符
          }
          realvt.addElement(vt);
        } else
        {
          Vector vt2=new Vector();
          vt2.addElement("<root><continue>true</continue>"+elemstr+"</root>");
          realvt.addElement(vt2);
        }
        start++;
      }
      return realvt;
    } catch (Exception e)
    {
      System.out.println(e.getMessage());
      return null;
    }
  }
  /**
   * 将XML按照strlen长度截取，切割点截断到最后一个"/>"的末尾
   * @param para String  段落名（切割只按"/>"判断）
   * @param strlen int  XML的切割长度（不包括ROUTER,如果切割部分不足一个ROUTER，那么长度自动截断到ROUTER结尾）
   * @return Vector 返回切割后的一组字符串（放在vector里）
   */
  private static Vector splitVector(String strxml, String para, int strlen)
  {
    Vector realvt=new Vector();
    int i=0;
    int j=0;
    int L=para.length();
    int endi=0;
    int start=0;

    try
    {
      // Same trimming as C_splitVector: six leading characters of the root tag and the seven of
      // "</root>".
      String newstr=strxml.substring(6);   //删除"<root>"或者"<root..."信息,只剩下ROUTER信息
      newstr=newstr.substring(0,newstr.length()-7);//删除"</root>"，剩下字符是所有子节点ROUTER之和的字符串
      // With newstr "<a/><b/><c/>" and strlen 9, the window "<a/><b/><" cuts at index 6 giving
      // "<a/><b/>" and i=8; the next window "<c/>" gives "<c/>" and i=12, ending the loop.
      while (i < newstr.length()-1)
      {
        if ((i+strlen)>newstr.length())
        {
          endi=newstr.length();
        } else
        {
          endi=i+strlen;
        }
        String substr=newstr.substring(i,endi);/*截取出strlen长度的字符*/
        // The cut point is the last "/>" in the window; para is not used for cutting. If a window
        // holds no "/>", the piece extends to the next "/>", or to the end when there is none.
        j=substr.lastIndexOf("/>");/*得到一个如果长度大于strlen那么他的截取长度：j*/
        if (j<0)
        {
          int k=newstr.indexOf("/>", i);
          j=(k<0 ? newstr.length()-2 : k)-i;
          substr=newstr.substring(i, i+j+2);
        }
        // Advances past the "/>" so the next window starts at the following element.
        i=i+j+2;
        String elemstr=substr.substring(0,j+2);/*取出不超过strlen的全部子节点ROUTER*/
        if (start <= 0)
        {
          Vector vt=new Vector();
          // charAt(5) is '>' only for a bare <root>; otherwise the attribute text already leading
          // elemstr completes "<root ".
          if (strxml.charAt(5)=='>')//根节点是<root>这种形式
          {
            vt.addElement("<root>"+elemstr+"</root>");
          } else//根节点是<root ...>这种形式
          {
            vt.addElement("<root "+elemstr+"</root>");//在末尾加上xml结束符
          }
          realvt.addElement(vt);
        } else
        {
          Vector vt2=new Vector();
          vt2.addElement("<root><continue>true</continue>"+elemstr+"</root>");
          realvt.addElement(vt2);
        }
        start++;
      }
      return realvt;
    } catch (Exception e)
    {
      // Any exception, such as input shorter than the two root tags, is printed and null is
      // returned.
      System.out.println(e.getMessage());
      return null;
    }
  }
  /**
   * 对参数进行转码
   * @param  str   原有的参数值
   * @return      转码后的参数值
   */
  public  String getStr(String str)
  {
    try
  {
	  String temp_p = str;
	  // Re-reads the ISO-8859-1 bytes with the platform default charset; a null str throws inside
	  // the try and yields the text "null".
	  byte[] temp_t = temp_p.getBytes("ISO8859-1");
      return new String(temp_t);
  }
  catch(Exception e)
  {
    return "null";
   }
  } 

  private static boolean isInside(File base, File target) throws IOException
  {
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // Appending the separator keeps a sibling such as Data2 from matching the Data prefix; the
    // base directory itself also fails.
    return targetPath.startsWith(basePath + File.separator);
  }

}
