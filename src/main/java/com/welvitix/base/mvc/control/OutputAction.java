/*
 * Turns a submitted XML table made of col, tr and td elements into an Excel sheet, and writes it
 * under the web-inf download folder in a subfolder for the requesting user. It then returns a
 * fixed XML reply whose msg element holds the context-relative download path. Only the request ID
 * "globalOutput" is handled. Column widths come from col styles, and row heights and font sizes
 * from the tr height and td style. A HashMap keyed by row index records cells covered by earlier
 * spans, so later td elements are shifted right past them.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.util.Preference;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 将提交的表格数据输出为Excel文件(display:none的单元格除外)
 */
public class OutputAction extends Action{

	public String execute(HttpServletRequest request){
		double scaleMm = 1.9;
		double scalePx = 6.8552;
		BaseVO vo = new BaseVO(request);
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		Document doc = vo.getDocument();

		if("globalOutput".equals(vo.getID())){
			// Input without any td is rejected before any folder or file is created.
			if(doc.getElementsByTagName("td").getLength() < 1){//检测是否有内容,如果没有返回异常
				throw new SysException("提交xml没有td");
			}
			
			// The same name is used on every call, so each export replaces the user's earlier
			// file; the sheet name is this name without ".xls".
			String fileName = "HBOS.xls";
			
			//构造excel实例
			try{	
				(new File(ActionServlet.getWebInfPath()+"download/"+Preference.getUserCode(request)+"/")).mkdirs();
				
				// The user's folder is created first because the workbook file is written inside
				// it.
				WritableWorkbook workbook = Workbook.createWorkbook(new File(ActionServlet.getWebInfPath()+"download/"+Preference.getUserCode(request)+"/"+fileName));
				WritableSheet sheet = workbook.createSheet(fileName.substring(0,fileName.length()-4),0);
				//打印方式设置
				sheet.setHeader("页眉","","第 &P 页，共 &N 页");
				sheet.setFooter("","","&D &T");
				
				//设置各列宽度
				String style;
				// The position of each col element is used as the sheet column index. A millimetre
				// width is divided by 1.9 and any other width by 6.8552, so "width:38mm" gives 20
				// and "width:137px" gives 20.
				for(int i = 0; i < doc.getElementsByTagName("col").getLength();i++){//检查col的宽度信息并设置
					Node node = doc.getElementsByTagName("col").item(i);
					NamedNodeMap startAttr = node.getAttributes();		
					style = null;
					for(int k = 0; k < startAttr.getLength();k++){
						Node attr = startAttr.item(k);
						if(attr.getNodeName().trim().equals("style")){
							style = attr.getNodeValue();
							// A style with no width gets 26 here; the substring below then throws
							// on index -1, and the catch sets 26 again.
							if(style.indexOf("width")==-1){
								sheet.setColumnView(i,26);
							}
							try {
								String temp = style.substring(style.indexOf("width"));
								if(temp.indexOf("mm")!=-1){
									// Only digits and dots are kept from the text that starts at
									// "width"; text that does not parse falls to the catch and
									// gets width 26.
									temp = temp.replaceAll("[^0-9.]*","");
									sheet.setColumnView(i,(int)Math.round(Float.parseFloat(temp)/scaleMm));//以毫米方式设置宽度
								}else{
									temp = temp.replaceAll("[^0-9.]*","");
									sheet.setColumnView(i,(int)Math.round(Float.parseFloat(temp)/scalePx));//以像素方式设置宽度
								}
							} catch (Exception e) {
								sheet.setColumnView(i,26);
							}
						}
					}
				}
				
				// Maps a row index to a HashMap of column index to "" for each cell that a span
				// covers, except the span's top-left cell.
				HashMap mapRow = new HashMap(); //记录各单元格合并状态
				for(int i = 0;i < doc.getElementsByTagName("tr").getLength();i++){//检查各行并记录行高信息
					Node node = doc.getElementsByTagName("tr").item(i);//处理各行
					NamedNodeMap startAttr = node.getAttributes();
					String height = null;
					for(int k = 0;k<startAttr.getLength();k++){//检查当前行的高度
						Node attr = startAttr.item(k);
						if(attr.getNodeName().trim().equals("height")){
							height = attr.getNodeValue();
						}	
					}
					
					// A missing height defaults to 14, which gives font size round(14/2.3) = 6 and
					// a row view of 200.
					if((height==null)||(height.trim().equals(""))){
						
						height = "14";
					}
					
					height = height.replaceAll("[^0-9.]*","");
					
					// Counts the covered columns skipped so far in this row; the td at child index
					// j is placed in column j + colOffset.
					int colOffset = 0;
					for(int j = 0;j<node.getChildNodes().getLength();j++){//处理所有单元格(td)
						
						Node td = node.getChildNodes().item(j);//当前td
						startAttr = td.getAttributes();
						style = null;
						String colspan = null;
						String rowspan = null;
						String border = null;
						String type = null;
						String clazz = null;
						for(int k = 0;k < startAttr.getLength();k++){//检查当前td
							Node attr = startAttr.item(k);
							if(attr.getNodeName().trim().equals("style")){
								style = attr.getNodeValue();
							}else if(attr.getNodeName().trim().equals("colspan")){
								colspan = attr.getNodeValue();
							}else if (attr.getNodeName().trim().equals("rowspan")) {
								rowspan = attr.getNodeValue();
							}else if(attr.getNodeName().trim().equals("border")){
								border = attr.getNodeValue();
							}else if(attr.getNodeName().trim().equals("type")){
								type = attr.getNodeValue();
							}else if(attr.getNodeName().trim().equals("class")){
								clazz = attr.getNodeValue();
							}
						}
						
						// Hidden cells are skipped entirely, so they neither write a cell nor mark
						// any span.
						if(style != null && style.indexOf("display:none") != -1){
							continue;
						}
					
						//从style中提取边框
						if(border == null && style != null && style.indexOf("border:") >= 0){
							// The border shorthand is read up to the next semicolon; only the
							// exact value "none" turns borders off, and anything else gives thin
							// borders.
							border = style.substring(style.indexOf("border:")+"border:".length()).trim();
							if(border.indexOf(";") >= 0){
								border = border.substring(0,border.indexOf(";"));
							}
						}
					
						//提取字体大小
						String fontSize = "";
						if(style != null && style.indexOf("font-size:") >= 0){
							fontSize = style.substring(style.indexOf("font-size:")+"font-size:".length());
							if(fontSize.indexOf(";") >= 0){
								fontSize = fontSize.substring(0,fontSize.indexOf(";"));
							}
							
							// For example, "font-size:12pt" becomes "12"; if nothing is left,
							// parsing fails and the size falls back to height/2.3.
							fontSize = fontSize.replaceAll("\\D","");
							
							try{
								fontSize = String.valueOf(Integer.parseInt(fontSize));
							}catch(Exception e){
								fontSize = String.valueOf((int)Math.round(Float.parseFloat(height)/2.3));
							}
						}else{
							fontSize = String.valueOf((int)Math.round(Float.parseFloat(height)/2.3));
						}
						
						WritableFont font = new WritableFont(WritableFont.ARIAL, Integer.parseInt(fontSize));
						
						// The first cell of the first row is the title: it is bold, and its size
						// comes from the row height only, ignoring its own font-size.
						if(i==0 && j==0){
							font = new WritableFont(WritableFont.ARIAL, (int)Math.round(Float.parseFloat(height)/2.3), WritableFont.BOLD);//第一个单元格为标题
						}
						
						WritableCellFormat wcf = new WritableCellFormat(font);
						if("none".equals(border)){
							wcf.setBorder(Border.ALL,BorderLineStyle.NONE);
						}else{
							wcf.setBorder(Border.ALL,BorderLineStyle.THIN);
						}
							
						
						wcf.setVerticalAlignment(VerticalAlignment.CENTRE);
						wcf.setWrap(true);

						// Any style text containing "center" or "right" decides the alignment; the
						// class is consulted only when the style is absent or blank.
						if(style!=null && !style.trim().equals("")){
							if(style.indexOf("center") != -1){
								wcf.setAlignment(Alignment.CENTRE);
							}else if(style.indexOf("right") != -1){
								wcf.setAlignment(Alignment.RIGHT);
							}else{
								wcf.setAlignment(Alignment.LEFT);
							}
						}else if(clazz != null && !clazz.trim().equals("")){
							if(clazz.equals("numberText")){
								wcf.setAlignment(Alignment.RIGHT);
							}else if(clazz.equals("centerText")){
								wcf.setAlignment(Alignment.CENTRE);
							}else{
								wcf.setAlignment(Alignment.LEFT);
							}
						}else{
							wcf.setAlignment(Alignment.LEFT);
						}
						
						if (rowspan == null || rowspan.trim().equals("")) {
							rowspan = "1";
						}
						if (colspan == null || colspan.trim().equals("")) {
							colspan = "1";
						}

						int iColspan = Integer.parseInt(colspan);//取得要跨越的列数
						int iRowspan = Integer.parseInt(rowspan);
						
						// The first td counts the consecutive covered columns from column 0, and
						// later tds scan on from colOffset + j. For example, if columns 0 and 1 of
						// this row are covered by rowspans from above, the first td lands in
						// column 2.
						if(mapRow.get(new Integer(i)) != null){
							HashMap mapCol = (HashMap)mapRow.get(new Integer(i));
							if(j==0){
								for(int l = 0;l<mapCol.size();l++){//对有跨列产生的空白按位计算列偏移
									if(mapCol.get(new Integer(l)) == null){
										break;
									}else{
										colOffset++;
									}
								}
							}else{
								for(int l = colOffset + j;;l++){//对有跨列产生的空白按位计算列偏移
									if(mapCol.get(new Integer(l)) == null){
										break;
									}else{
										colOffset++;
									}
								}
							}
						}
						
						// The arguments are the top-left column and row, then the bottom-right
						// column and row; colspan 3 at column 2 of row 4 merges (2,4) to (4,4).
						if(iColspan > 1 || iRowspan > 1){
							//合并单元格
							sheet.mergeCells(j + colOffset,i,j + colOffset -1 +iColspan,i-1 + iRowspan);
						}
					
						//标记合并单元格
						for(int k = 0; k < iRowspan; k ++){
							for(int l = 0 ;l <iColspan; l++){
								if(k != 0 || l != 0){
									if(mapRow.get(new Integer(i + k)) == null){
										mapRow.put(new Integer(i + k),new HashMap());
									}
										HashMap mapCol = (HashMap)mapRow.get(new Integer(i + k));
										mapCol.put(new Integer(j + colOffset + l), "");
								}
							}
						}
						// Row height in points is the height divided by 1.4, e.g. 14 becomes
						// 10, passed to the sheet in twentieths of a point.
						sheet.setRowView(i,(int)Math.round(Float.parseFloat(height)/1.4*20));//设置行高
					
						// The cell text is the first child's node value, or the td's own node
						// value when it has no child.
						String temp = "";
						if(td.getFirstChild()!=null)
							temp = td.getFirstChild().getNodeValue();
						else
							temp = td.getNodeValue();
						
						sheet.addCell(new Label(j + colOffset,i, temp,wcf));//在此行此列加入内容,并加上格式
						
						// A style containing "none" anywhere, such as "border:none", removes the
						// mark at this cell's column from the current row's map.
						if(style != null && style.indexOf("none") != -1){
									HashMap mapCol = (HashMap)mapRow.get(new Integer(i));
									if(mapCol != null){
										mapCol.remove(new Integer(colOffset + j));
									}
						}
					}
				}
				
				//将此workbook输出到文件并关闭流
				workbook.write();
				// Close must follow write so that the workbook file is completed.
				workbook.close();
			}catch(Exception e){
				throw new SysException(e.toString());
			}				
			
			// The returned link is built from the context path, the user code and the file name.
			String path = request.getContextPath() + "/";
			path=path.replaceAll("//","/");
			return xml.replaceAll("<msg/>", "<msg>"+ path + "download/" + Preference.getUserCode(request) + "/" + fileName +"</msg>");
		}else{
			// Any other ID gets an error reply and no file is written.
			return xml.replaceAll("<error/>","<error>程序分支ID不正确</error>");
		}
	}
}
