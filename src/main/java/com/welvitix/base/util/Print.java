/*
 * Turns an XML report description (top block, table, bottom block, optional paper type and
 * fixed-column count) into a paged XML document sized for a printed sheet. getViewXml drives the
 * work. It first renders the top and bottom blocks, which adds the heights of titles and messages
 * into allMessage_height. init then reads paper sizes from print.xml under WEB-INF and subtracts
 * that height and the margins to get the printable table area. getSplitXml loads the table into
 * cell grids and emits one table per page, cutting rows by page height and columns by page width,
 * with the header rows and fixed columns repeated on each page. The page cursors and sizes live in
 * fields shared by getSplitXml, getTable and getRow.
 */
package com.welvitix.base.util;

import com.welvitix.base.mvc.control.ActionServlet;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Print
{
	private String paperType="";																//纸张类型
	private double table_width;															//打印区域宽度
	private double table_height;																//打印区域高度
	private double fixcol_width;																//固定列宽度
	private double normal_width;																//普通列宽度
	private double mainTitle_height = 10.7;												//主标题高度
	private double subTitle_height = 7.7;													//副标题高度				
	private double message_height = 4.2;													//消息高度
	private double head_cell_height  = 8;													//表格头格高度	 8
	private double data_cell_height =  7;													//表格数据格高度 7
	/**
	 * Filled while the top and bottom blocks are rendered: each non-empty maintitle adds 10.7,
	 * each non-empty subtitle adds 7.7, and each top, bottom or tr that held a non-empty message
	 * adds one 4.2 line. parse subtracts the total from the table height, so it must be complete
	 * before init runs.
	 */
	private double allMessage_height = 0;													//消息、主标题、副标题高度总和
	private int max_rows;																		//单页允许最多行
	private int max_cells ;																		//单页允许最多列
	private ArrayList colgroup = new ArrayList();										//表格列宽数组
	private String[][][] head;																	//表格头数组
	private String[][][] data;																	//表格数据数组
	/**
	 * Loop variables of getSplitXml; getColgroup, getData and getRow read them to know which slice
	 * of the grids belongs to the current page.
	 */
	private int part_rows = 0;																	//单页第一行从数组中的行号
	private int part_cells = 0;																//单页第一列从数组中的列号	
	/**
	 * Also the first scrolling column, since part_cells starts the column loop here.
	 */
	private int fix_col = 0;																	//固定列个数
	
	private int title_num = 0;																	//主、副标题个数
	private int message_num = 0;																//消息个数
	/**
	 * 1-based counts of tr rows seen in the current top or bottom block and of td cells in the
	 * current tr; getElementXml uses the pair to pick which cells get generated text.
	 */
	private int message_rowIndex = 0;														//获取消息位置索引（第几行）
	private int message_cellIndex = 0;														//获取消息位置索引（第几列）
	
	
	/**
	 * Used to look up the employee name for the bottom block.
	 */
	private HttpServletRequest request;
	
	public Print(HttpServletRequest req){
		request = req;
	}
	
	/**
	 * Parses with external general and parameter entities turned off; any parse or IO failure is
	 * printed and null is returned.
	 */
	private Document getDocument(String address)
	{
		Document doc = null;
		DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
		try{
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			File file = new File(address);
			doc = builder.parse(file);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * The report's own paper element sets the paper type; without one, the text of the select
	 * element in print.xml gives it. Every other child of print.xml is then offered to parse,
	 * which applies the ones whose type matches.
	 */
	private void init(Element paperElement){
		if(paperElement != null)
			paperType = paperElement.getFirstChild().getNodeValue();
		String printFilePath = ActionServlet.getWebInfPath()+"base/print/print.xml";
		Document doc = getDocument(printFilePath);
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for(int i = 0;i < children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				// Children are handled in document order, so the select element must come before
				// the paper entries for its default to be seen when they are matched.
				if(paperElement == null && childElement.getTagName().toLowerCase().equals("select"))
					paperType = childElement.getFirstChild().getNodeValue();
				else if(!childElement.getTagName().toLowerCase().equals("select"))
					parse(childElement);
			}
		}
	}
	
	
	/**
	 * Applies one paper entry whose type text equals paperType, setting column widths and the
	 * printable table size; entries of any other type return at the type check.
	 */
	private void parse(Element node){
		double top_margin = 0;
		double bottom_margin = 0;
		double left_margin = 0;
		double right_margin = 0;
		double paper_width = 0;
		double paper_height = 0;
		boolean transverse = true;
		
		NodeList children = node.getChildNodes();
		for(int i = 0;i < children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				if(childElement.getTagName().toLowerCase().equals("type")){
					// Tags are read in document order, so only tags after a non-matching type are
					// skipped; fixcol-width or normal-width placed before it would already be
					// stored.
					if(!childElement.getFirstChild().getNodeValue().equals(paperType)) 
						return;
				}else if(childElement.getTagName().toLowerCase().equals("top")){
					// A margin of 5 or less is raised to 5, so 3 becomes 5 and 12 stays 12; a
					// margin tag that is absent leaves 0.
					top_margin = Double.parseDouble(childElement.getFirstChild().getNodeValue())>5
					?Double.parseDouble(childElement.getFirstChild().getNodeValue()):5;
				}else if(childElement.getTagName().toLowerCase().equals("bottom")){
					bottom_margin = Double.parseDouble(childElement.getFirstChild().getNodeValue())>5
					?Double.parseDouble(childElement.getFirstChild().getNodeValue()):5;
				}else if(childElement.getTagName().toLowerCase().equals("left")){
					left_margin = Double.parseDouble(childElement.getFirstChild().getNodeValue())>5
					?Double.parseDouble(childElement.getFirstChild().getNodeValue()):5;
				}else if(childElement.getTagName().toLowerCase().equals("right")){
					right_margin = Double.parseDouble(childElement.getFirstChild().getNodeValue())>5
					?Double.parseDouble(childElement.getFirstChild().getNodeValue()):5;
				}else if(childElement.getTagName().toLowerCase().equals("width")){
					paper_width = Double.parseDouble(childElement.getFirstChild().getNodeValue());
				}else if(childElement.getTagName().toLowerCase().equals("height")){
					paper_height = Double.parseDouble(childElement.getFirstChild().getNodeValue());
				}else if(childElement.getTagName().toLowerCase().equals("transverse")){
					transverse = childElement.getFirstChild().getNodeValue().toLowerCase().equals("true")?true:false;
				}else if(childElement.getTagName().toLowerCase().equals("fixcol-width")){
					fixcol_width = Double.parseDouble(childElement.getFirstChild().getNodeValue());
				}else if(childElement.getTagName().toLowerCase().equals("normal-width")){
					normal_width = Double.parseDouble(childElement.getFirstChild().getNodeValue());
				}
			}
		}
		// Transverse, the default when the tag is missing, turns the sheet: a 210 by 297 sheet
		// with margins of 10 and allMessage_height 30 gives a table 297-20 = 277 wide and
		// 210-20-30 = 160 high.
		if(transverse){
			this.table_width = paper_height - left_margin - right_margin ;
			this.table_height = paper_width - top_margin - bottom_margin  - allMessage_height;
		}else{
			this.table_width = paper_width - left_margin - right_margin ;
			this.table_height = paper_height - top_margin - bottom_margin  - allMessage_height;
		}
	}
	
	/**
	 * Picks the report's direct children by tag name, with the last of each kind winning, then
	 * renders in a fixed order. The top and bottom elements are dereferenced without a null check,
	 * so both must be present.
	 */
	public String getViewXml(Document doc){
		Element topElement = null;
		Element tableElement = null;
		Element bottomElement = null;
		Element paperElement = null;
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for(int i = 0;i < children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				if(childElement.getTagName().toLowerCase().equals("table")){
					tableElement = childElement;
				}else if(childElement.getTagName().toLowerCase().equals("fix")){
					fix_col = Integer.parseInt(childElement.getFirstChild().getNodeValue());
					part_cells = fix_col;
				}else if(childElement.getTagName().toLowerCase().equals("top")){
					topElement = childElement;
				}else if(childElement.getTagName().toLowerCase().equals("bottom")){
					bottomElement = childElement;
				}else if(childElement.getTagName().toLowerCase().equals("paper")){
					paperElement = childElement;
				}
			}
		}
		
		StringBuffer strXml = new StringBuffer("<?xml version='1.0' encoding='GBK'?>");
		strXml.append("<root>");
		//---获取topElement----
		strXml.append(getElementXml(topElement));	
		// The bottom block is rendered here but appended last, because both blocks must add their
		// heights to allMessage_height before init computes the table height.
		String str = getElementXml(bottomElement);
		
		this.init(paperElement);
		
		//---获取tableElement----
		strXml.append(getSplitXml(tableElement));	
				
		//--获取bottomElement---
		strXml.append(str);
		strXml.append("</root>");
		return strXml.toString();
	}
	
	/**
	 * Recursively copies an element as tag and content, dropping attributes. top, bottom and tr
	 * are containers. Other elements are leaves whose text is escaped, and a text of "." is an
	 * empty placeholder that also blocks generated text.
	 */
	private String getElementXml(Element node){
		StringBuffer strXml = new StringBuffer("<"+node.getTagName()+">");
		if(node.getTagName().toLowerCase().equals("top") || node.getTagName().toLowerCase().equals("bottom") || node.getTagName().toLowerCase().equals("tr")){
			if(node.getTagName().toLowerCase().equals("tr")){
				this.message_rowIndex++;
				this.message_cellIndex = 0;
			}else{
				this.message_rowIndex = 0;
			}
			
			NodeList children = node.getChildNodes();
			for(int i= 0;i < children.getLength();i++){
				Node child = children.item(i);
				if(child instanceof Element){
					Element childElement = (Element)child;
					strXml.append(getElementXml(childElement));
				}
			}
			// One message line per container however many messages it held, so two messages in one
			// tr still add 4.2. The counter is cleared after every container, so a tr clears it
			// before its enclosing top or bottom checks it.
			if(this.message_num != 0)
				this.allMessage_height += this.message_height;
			this.message_num=0;
		}else{
			String str = node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null?
					node.getFirstChild().getNodeValue():"";
			if(node.getTagName().toLowerCase().equals("td"))
			{
				this.message_cellIndex++;
				// The td's grandparent, reached through its tr, tells which block the cell is in.
				// In top, the first cell of the second row becomes the company label.
				if(node.getParentNode().getParentNode().getLocalName().toLowerCase().equals("top"))
				{
					if(this.message_rowIndex == 2 && this.message_cellIndex == 1 && !str.equals("."))
					{
						str = "编制单位:"+Preference.getComName();
					}
				}else{
					if(node.getParentNode().getParentNode().getLocalName().toLowerCase().equals("bottom"))
					{
						// In bottom, the third cell of row 2 becomes the print time (the Timestamp
						// text cut to 19 characters, date and time to the second) plus the
						// employee name, and the third cell of row 3 becomes a fixed credit line.
						if(this.message_rowIndex == 2 && this.message_cellIndex == 3 && !str.equals("."))
						{
							str = "打印日期:"+(new Timestamp(Calendar.getInstance().getTime().getTime())).toString().substring(0,19)+" 制表人:"+Preference.getEmpName(request);
						}else if(this.message_rowIndex == 3 && this.message_cellIndex == 3 && !str.equals(".")){
							str = "示例软件工作室  制作";
						}
					}
				}
			}
			if(str.equals("."))
				str="";
			strXml.append(escapeXml(str));
			if(!str.equals("")){
				// Tag names are matched case-sensitively here, unlike the lowercased checks
				// elsewhere; only non-empty text adds height.
				if(node.getTagName().equals("maintitle"))
					this.allMessage_height += this.mainTitle_height ;
				else if(node.getTagName().equals("subtitle"))
					this.allMessage_height += this.subTitle_height ;
				else if(node.getTagName().equals("message"))
					this.message_num++;
			}
		}
		strXml.append("</"+node.getTagName()+">");
		return strXml.toString();
	}
	
	private String getSplitXml(Element node){
		StringBuffer strXml = new StringBuffer("");
		xmlToArray(node);															//将xml转化为三维数组	
		int head_rows = 0;
		// setHead gives the grid one row per child node, whitespace text included, so the real
		// header rows end at the first row whose first cell is null.
		while(head_rows < this.head.length && this.head[head_rows][0][0] != null)
			head_rows++;
		// Example: table_height 160 with 2 header rows gives (160-16)/7 = 20.57, truncated to 20
		// data rows per page. The row loop advances by this value, so a page must have room for at
		// least one data row.
		this.max_rows = (int) ((this.table_height - this.head_cell_height * head_rows)/this.data_cell_height);					//根据纸张计算表格每一页最大行 (n)
		//计算表格每一页的数据
		for(part_rows = 0 ;part_rows < data.length;part_rows+=max_rows){	
				// Each row block is cut into column windows after the fixed columns; if colgroup
				// has no more columns than fix_col, the block emits no table.
				for(part_cells = fix_col;part_cells < colgroup.size();part_cells += max_cells){
					
					//计算每一页最大列数
					double width = table_width;
					// Example: table_width 277 with fixed columns of 30 and 40 leaves 207.
					// Scrolling widths 50, 60, 70, 40 take the first three (27 left), so max_cells
					// is 3 and the next window starts three columns on.
					for(int i = 0;i < fix_col;i++){
						width = width - ((Double)colgroup.get(i)).doubleValue();
					}
					// Scrolling columns are taken greedily while they still fit in the width left
					// after the fixed columns. If the first column alone is wider than that,
					// it is still taken, alone, on its page.
					for(max_cells = 0;(part_cells + max_cells) < colgroup.size() ;max_cells++){
						if(width >= ((Double)colgroup.get(part_cells + max_cells)).doubleValue())
							width = width - ((Double)colgroup.get(part_cells + max_cells)).doubleValue();
						else
							break;
					}
					if(max_cells == 0)
						max_cells = 1;
					// getTable reads part_rows, part_cells and max_cells as set here; max_cells
					// must be computed before this call and before the loop adds it to part_cells.
					strXml.append(getTable(node.getAttribute("class")));
				}
		}
		return strXml.toString();
	}
	
	/**
	 * colgroup must precede thead and tbody, because setHead and setData size their grids by the
	 * widths collected so far.
	 */
	private void xmlToArray(Element node){
		NodeList children = node.getChildNodes();
		for(int i=0;i<children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				if(childElement.getTagName().toLowerCase().equals("colgroup")){
					setColgroup(childElement);
				}else if(childElement.getTagName().toLowerCase().equals("thead")){
					setHead(childElement);
				}else if(childElement.getTagName().toLowerCase().equals("tbody")){
					setData(childElement);
				}
			}
		}
	}
	
	/**
	 * Each col's style must read "width:", a number, then a two-character unit: "width:25mm" gives
	 * 25.0. Any other form fails in substring or parseDouble.
	 */
	private void setColgroup(Element node){
		NodeList children = node.getChildNodes();
		for(int i=0;i<children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				String str=childElement.getAttribute("style").trim();
				this.colgroup.add(new Double(Double.parseDouble(str.substring(6,str.length()-2))));
			}
		}
	}
	
	/**
	 * Expands header rows into a [row][column][text, class, rowspan, colspan] grid, copying a
	 * spanning cell into every slot it covers so later rows and getRow can see it.
	 */
	private void setHead(Element node){
		NodeList children = node.getChildNodes();
		head = new String[children.getLength()][colgroup.size()][4];
		for(int i=0;i<children.getLength();i++){
			for(int j=0;j<colgroup.size();j++){
				head[i][j][0] = null;
				head[i][j][1] = null;
				head[i][j][2] = null;
				head[i][j][3] = null;
			}
		}
		int tr_index = 0;
		for(int i=0;i<children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				NodeList grandchildren =  childElement.getChildNodes();
				int td_index = 0;
				for(int j=0;j<grandchildren.getLength();j++){
					Node grandchild = grandchildren.item(j);
					if(grandchild instanceof Element){
						Element grandchildElement = (Element)grandchild;
						int rowspan = Integer.parseInt(grandchildElement.getAttribute("rowspan").trim().equals("")?"1":grandchildElement.getAttribute("rowspan").trim());
						int colspan = Integer.parseInt(grandchildElement.getAttribute("colspan").trim().equals("")?"1":grandchildElement.getAttribute("colspan").trim());
						// Skips slots already taken by a rowspan from above: with a rowspan=2 cell
						// in column 0 of row 0, the first cell of row 1 lands in column 1.
						while(head[tr_index][td_index][0] != null){
							td_index++;
						}
						for(int r = 0;r < rowspan;r++){
							for(int c = 0;c < colspan;c++){
								// An empty cell stores "" so its slot still counts as taken.
								head[tr_index + r][td_index + c][0] = grandchildElement.getFirstChild() == null ? "" : grandchildElement.getFirstChild().getNodeValue();
								head[tr_index + r][td_index + c][1] = grandchildElement.getAttribute("class");
								head[tr_index + r][td_index + c][2] = String.valueOf(rowspan);
								head[tr_index + r][td_index + c][3] = String.valueOf(colspan);
							}
						}
						td_index++;
					}
				}
				tr_index++;
			}
		}
	}
	
	/**
	 * Same grid as setHead for body rows; the td_index bound drops cells past the last column in
	 * colgroup.
	 */
	private void setData(Element node){
		NodeList children = node.getChildNodes();
		data = new String[children.getLength()][colgroup.size()][4];
		for(int i=0;i<children.getLength();i++){
			for(int j=0;j<colgroup.size();j++){
				data[i][j][0] = null;
				data[i][j][1] = null;
				data[i][j][2] = null;
				data[i][j][3] = null;
			}
		}
		int tr_index = 0;
		for(int i=0;i<children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				NodeList grandchildren =  childElement.getChildNodes();
				int td_index = 0;
				for(int j=0;j<grandchildren.getLength() && td_index<colgroup.size();j++){
					Node grandchild = grandchildren.item(j);
					if(grandchild instanceof Element){
						Element grandchildElement = (Element)grandchild;
						int rowspan = Integer.parseInt(grandchildElement.getAttribute("rowspan").trim().equals("")?"1":grandchildElement.getAttribute("rowspan").trim());
						int colspan = Integer.parseInt(grandchildElement.getAttribute("colspan").trim().equals("")?"1":grandchildElement.getAttribute("colspan").trim());
						while(data[tr_index][td_index][0] != null){
							td_index++;
						}
						for(int r = 0;r < rowspan;r++){
							for(int c = 0;c < colspan;c++){
								data[tr_index + r][td_index + c][0] = grandchildElement.getFirstChild() == null ? "" : grandchildElement.getFirstChild().getNodeValue();
								data[tr_index + r][td_index + c][1] = grandchildElement.getAttribute("class");
								data[tr_index + r][td_index + c][2] = String.valueOf(rowspan);
								data[tr_index + r][td_index + c][3] = String.valueOf(colspan);
							}
						}
						td_index++;
					}
				}
				tr_index++;
			}
		}
	}

	
	/**
	 * One page: fixed columns plus the current window, every header row, and the current slice of
	 * body rows.
	 */
	private String getTable(String className){
		StringBuffer strXml = new StringBuffer("<table class='"+escapeXml(className)+"'>");
		strXml.append(getColgroup());
		strXml.append(getHead());
		strXml.append(getData());
		strXml.append("</table>");
		return strXml.toString();
	}
		
	private String getColgroup(){
		StringBuffer strXml = new StringBuffer("<colgroup>");
		for(int i = 0;i < fix_col;i++){
			// Widths print in Double's string form, so 25 becomes width:25.0mm.
			strXml.append("<col style = 'width:"+this.colgroup.get(i)+"mm'/>");
		}
		for(int i = 0;i < max_cells;i++){
			strXml.append("<col style = 'width:"+this.colgroup.get(this.part_cells + i)+"mm'/>");
		}
		strXml.append("</colgroup>");
		return strXml.toString();
	}
	
	
	private String getHead(){
		StringBuffer strXml = new StringBuffer("<thead>");
		for(int i = 0;i < head.length && head[i][0][0] != null;i++){
			strXml.append(getRow(i,0));
		}
		strXml.append("</thead>");
		return strXml.toString();
	}
	
	private String getData(){
		StringBuffer strXml = new StringBuffer("<tbody>");
		// Up to max_rows rows from part_rows, ending early at the array end or the first unused
		// row.
		for(int i = 0;i < this.max_rows && (i + part_rows) < data.length && data[i + part_rows][0][0] != null ;i++){
			strXml.append(getRow(i + part_rows,1));
		}			
		strXml.append("</tbody>");
		return strXml.toString();
	}
	
	/**
	 * Emits one grid row and rebuilds spans from the copied cells; k 1 reads data and writes td,
	 * any other value reads head and writes th. It makes two passes, first the fixed columns and
	 * then the page's window of max_cells columns from part_cells, and no span crosses from one
	 * region to the other.
	 */
	private String getRow(int i,int k){
		StringBuffer strXml = new StringBuffer("<tr>");
		String[][][] arr;
		if(k == 1)
		{
			arr = data;
		} else {
			arr = head;
		}
		int j, rowspan, colspan;
		// 在固定列区，从第1个单元格开始，到固定列结束	
		for (j = 0; j < fix_col; j+=colspan) {
			colspan = 1;
			// Rowspan counts following rows with the same text in this column, stopping at the
			// stored rowspan.
			for (rowspan = 1; i + rowspan < arr.length && i - this.part_rows < this.max_rows
				&& arr[i + rowspan - 1][j][0] != null
				&& arr[i + rowspan - 1][j][0].equals(arr[i + rowspan][j][0])
				&& rowspan < Integer.parseInt(arr[i + rowspan - 1][j][2]); rowspan++) {
			}	
			// A cell equal to the one above with fewer rows left than its stored rowspan continues
			// a merge already emitted, so it is skipped. For text spanning rows 0 to 2 with
			// rowspan 3, row 0 emits rowspan 3 while rows 1 and 2 compute 2 and 1 and emit
			// nothing. On a page's first row the test is off, so a merge cut by a page break is
			// emitted again with its remaining rows.
			while ((i!= 0 && i!=this.part_rows) && j < arr[i].length
				&& arr[i][j][0] != null
				&& arr[i][j][0].equals(arr[i - 1][j][0])
				&& rowspan < Integer.parseInt(arr[i][j][2])) {
				j++;
				if (j >= fix_col)
				{
					break;
				}
				for (rowspan = 1; i + rowspan < arr.length && i - this.part_rows < this.max_rows
					&& arr[i + rowspan - 1][j][0] != null
					&& arr[i + rowspan - 1][j][0].equals(arr[i + rowspan][j][0])
					&& rowspan < Integer.parseInt(arr[i + rowspan - 1][j][2]); rowspan++) {
				}
			}
			if (j >= fix_col)
			{
				break;
			}
			// Colspan counts equal cells to the right, capped by the stored colspan and the end of
			// the fixed area.
			for (colspan = 1; j + colspan < fix_col
				&& arr[i][j + colspan - 1][0] != null
				&& arr[i][j + colspan - 1][0].equals(arr[i][j + colspan][0])
				&& colspan < Integer.parseInt(arr[i][j + colspan - 1][3]); colspan++) {
			}
			if (k == 1 ) {
				strXml.append("<td class='" + escapeXml(arr[i][j][1]) + "' rowspan='" + rowspan + "' colspan='"+ colspan + "'>" + escapeXml(arr[i][j][0])
					+ "</td>");
			} else {
				strXml.append("<th class='" + escapeXml(arr[i][j][1]) + "' rowspan='" + rowspan + "' colspan='"+ colspan + "'>" + escapeXml(arr[i][j][0])
					+ "</th>");
			}
		}
		// 在part_cells到part_cells+max_cells区
		int colspan1;
		for (int cur = part_cells; cur < arr[i].length && cur - part_cells < this.max_cells;
			cur += colspan1) {
			colspan1 = 1;
			// In the window a span also stops at the page's last row: with max_rows 20, a cell on
			// page row index 18 that spans 5 gets rowspan 2.
			for (rowspan = 1; i + rowspan < arr.length && i + rowspan -this.part_rows < this.max_rows					
				&& arr[i + rowspan - 1][cur][0] != null
				&& arr[i + rowspan - 1][cur][0].equals(arr[i + rowspan][cur][0])
				&& rowspan < Integer.parseInt(arr[i + rowspan - 1][cur][2]); rowspan++) {
			}	
			while (i!= 0 && i!=this.part_rows && cur < arr[i].length
							&& arr[i][cur][0] != null
							&& arr[i][cur][0].equals(arr[i - 1][cur][0])
							&& rowspan < Integer.parseInt(arr[i][cur][2])) {
				cur++;
				if (cur == arr[i].length)
				{
					break;
				}
				for (rowspan = 1; i + rowspan < arr.length && i + rowspan -this.part_rows < this.max_rows
					&& arr[i + rowspan - 1][cur][0] != null
					&& arr[i + rowspan - 1][cur][0].equals(arr[i + rowspan][cur][0])
					&& rowspan < Integer.parseInt(arr[i + rowspan - 1][cur][2]); rowspan++) {
				}
			}
			if (cur >= arr[i].length || cur - part_cells >= this.max_cells)
			{
				break;
			}
			// Capped at the window's right edge: a two-column cell whose second column falls in
			// the next window gets colspan 1 here, and that next window, starting at the second
			// column, emits it again.
			for (colspan1 = 1; cur + colspan1 < arr[i].length && cur + colspan1 - part_cells < this.max_cells
							&& arr[i][cur + colspan1 - 1][0] != null
							&& arr[i][cur + colspan1 - 1][0].equals(arr[i][cur + colspan1][0])
							&& colspan1 < Integer.parseInt(arr[i][cur + colspan1 - 1][3]); colspan1++) {
			}
			if (k == 1 ) {
				strXml.append("<td class='" + escapeXml(arr[i][cur][1]) + "' rowspan='" + rowspan + "' colspan='"
					+ colspan1 + "'>" + escapeXml(arr[i][cur][0]) + "</td>");
			} else {
				strXml.append("<th class='" + escapeXml(arr[i][cur][1]) + "' rowspan='" + rowspan + "' colspan='"
					+ colspan1 + "'>" + escapeXml(arr[i][cur][0]) + "</th>");
			}
		}
		strXml.append("</tr>");
		return strXml.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entities; null is returned as null.
	 */
	private static String escapeXml(String s){
		if(s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0;i < s.length();i++){
			char ch = s.charAt(i);
			switch(ch){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
