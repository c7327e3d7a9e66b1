/*
 * Turns a process diagram XML into node beans and condition beans and checks its shape.
 * processNodeParse walks each non-form child of process and treats its children as lines: a line's
 * conditions go to nodeWhereList, and its target goes to flowNodeList with the source node as
 * parent. checkElementsByNodeXpathStrop then follows parent ids back from end nodes to mark the
 * nodes that reach an end. checkElementsByNodeXpath reports nodes no line targets and nodes left
 * unmarked. Problems are stored in mssage, and both checks return at once when it is non-empty, so
 * an empty mssage after xmlProcessTask means no check failed.
 */
package com.welvitix.hbos.work.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ProcessNode {

	private Document document;
	private String mssage;
	/**
	 * One bean per distinct nodeid, kept from its first occurrence.
	 */
	private List<WorkTemplateNodeBean> nodeList = null;
	/**
	 * One bean per line target plus the start node, so a node reached by two lines appears twice
	 * with different parent and flow ids.
	 */
	private List<WorkTemplateNodeBean> flowNodeList = null;
	private List<WorkTemplateNodeWhereBean> nodeWhereList = null;
	/**
	 * Children of process, filled by processNodeParse and scanned again by
	 * checkElementsByNodeXpath.
	 */
	List<Element> processChild = null;
	/**
	 * Ids from which an end node is reached by following parent ids, plus "start".
	 */
	List<String> checkEndList = null;

	public ProcessNode() {
		this.mssage = "";
		this.nodeList = new ArrayList<WorkTemplateNodeBean>();
		this.flowNodeList = new ArrayList<WorkTemplateNodeBean>();
		this.processChild = new ArrayList<Element>();
		this.checkEndList = new ArrayList<String>();
		nodeWhereList = new ArrayList<WorkTemplateNodeWhereBean>();
	}

	/**
	 * 流程图解析主方法
	 * @param nodeID
	 * @param xmlStr
	 * @throws DocumentException
	 */
	public void xmlProcessTask(String nodeID, String xmlStr) throws DocumentException {
		// The lists are not reset here, so repeated calls on one instance add to earlier results.
		document = DocumentHelper.parseText(xmlStr);
		processNodeParse();
		// An empty id starts the backward walk from every end entry.
		checkElementsByNodeXpathStrop("");
		checkElementsByNodeXpath();
	}

	/**
	 * 流程图分解
	 */
	public void processNodeParse() {
		if (null == document.selectSingleNode("/process/start")) {
			setMssage("流程图没有开始节点");
			return;
		}
		if (null == document.selectSingleNode("/process/end")) {
			setMssage("流程图没有结束节点");
			return;
		}
		processChild = document.selectNodes("/process/*");
		if (null == processChild || processChild.size() == 0) {
			setMssage("流程图没有任务节点");
			return;
		}
		Node taskNode = null;
		Element currentElement = null;
		Element lineElement = null;
		for (Element e : processChild) {
			if (e.getName().equals("form"))
				continue;
			if (e.getName().equals("start")) {
				// Start is the only node entered without a line, so its parent and flow ids are
				// empty.
				setWorkTemplateNode(e, "", "");
			}
			// Every child of a node is taken as a line with to and flowid attributes, and every
			// child of a line is taken as one condition.
			Iterator<Element> elementChild = e.elementIterator();
			while (elementChild.hasNext()) {
				currentElement = elementChild.next();
				// Finds the line's target among the process children, e.g. to="task2" selects the
				// child whose nodeid is task2; no match stores the message and stops the parse.
				taskNode = document.selectSingleNode("process/*[@nodeid='" + currentElement.attributeValue("to") + "']");
				if (null == taskNode) {
					setMssage("流程设置不规范，" + currentElement.getName() + "没有to属性");
					return;
				}
				Iterator<Element> lineChild = currentElement.elementIterator();
				while (lineChild.hasNext()) {
					lineElement = lineChild.next();
					setWorkTemplateNodeWhere(lineElement, currentElement.attributeValue("flowid"));
				}
				// A line f1 from task1 to task2 yields a bean for task2 with parent task1 and flow
				// f1.
				setWorkTemplateNode((Element) taskNode, e.attributeValue("nodeid"), currentElement.attributeValue("flowid"));
			}
		}
	}

	/**
	 * 验证结束节点是否正确
	 */
	public void checkElementsByNodeXpath() {
		if (!getMssage().equals(""))
			return;
		String nodeStr = "";
		boolean isNode = false;
		if (null == flowNodeList || flowNodeList.size() == 0) {
			setMssage("流程图没有任务节点");
			return;
		}
		// Collects the names of children that are neither start nor the target of any line, e.g.
		// "A,B," before the suffix is added.
		for (Element e : processChild) {
			isNode = false;
			if (e.getName().equals("form"))
				continue;
			for (WorkTemplateNodeBean nodeid : flowNodeList) {
				if (e.attributeValue("nodeid").equals(nodeid.getNodeId())) {
					isNode = true;
					break;
				}
			}
			if (!isNode) {
				nodeStr += e.attributeValue("name") + ",";
			}
		}
		if (!nodeStr.equals("")) {
			setMssage(nodeStr + "设置不规范");
			return;
		}
		for (WorkTemplateNodeBean wt : flowNodeList) {
			isNode = false;
			// Any id containing end is exempt; every other entry must have been marked as reaching
			// an end.
			if (wt.getNodeId().indexOf("end") != -1)
				continue;
			for (String s : checkEndList) {
				if (wt.getNodeId().equals(s)) {
					isNode = true;
					break;
				}
			}
			if (!isNode) {
				setMssage("[" + wt.getNodeName() + "]没有结束节点");
				return;
			}
		}
	}

	/**
	 * 从结束节点向上回溯，记录能到达结束节点的节点
	 * @param nodeid
	 */
	public void checkElementsByNodeXpathStrop(String nodeid) {
		if (!getMssage().equals(""))
			return;
		// Ids already marked stop the walk, which keeps a cycle of parent ids from recursing
		// forever.
		if (checkEndList.contains(nodeid))
			return;
		if (null != flowNodeList && flowNodeList.size() > 0) {
			for (WorkTemplateNodeBean wt : flowNodeList) {
				// The walk ends at the literal id start, which is then marked.
				if (nodeid.equals("start")) {
					checkEndList.add("start");
					return;
				}
				// With the empty starting id, each entry whose id contains end sends the walk to
				// its parent; e.g. end←task2←task1←start marks task2, task1 and start.
				if (wt.getNodeId().indexOf("end") != -1 && nodeid.equals("")) {
					checkElementsByNodeXpathStrop(wt.getNodeParentId());
					continue;
				}
				// Each entry for this id, one per incoming line, marks it and continues through
				// its own parent, so every branch leading in is followed.
				if (nodeid.equals(wt.getNodeId())) {
					checkEndList.add(nodeid);
					checkElementsByNodeXpathStrop(wt.getNodeParentId());
				}
			}
		}
	}

	/**
	 * 将任务添加到flowNodeList，未重复的同时添加到nodeList
	 * @param element
	 * @param parentNoideId
	 * @param flowId
	 */
	public void setWorkTemplateNode(Element element, String parentNoideId, String flowId) {
		// Stays true while the nodeid is not yet in nodeList.
		boolean isNode = true;
		if (null != nodeList && nodeList.size() > 0) {
			for (WorkTemplateNodeBean wt : nodeList) {
				if (wt.getNodeId().equals(element.attributeValue("nodeid"))) {
					isNode = false;
					break;
				}
			}
		}
		// 构建添加对象
		String taskAction = "";
		String nodeConvert = "";
		WorkTemplateNodeBean workTemplateTask = new WorkTemplateNodeBean();
		workTemplateTask.setNodeId(element.attributeValue("nodeid"));
		workTemplateTask.setNodeName(element.attributeValue("name"));
		workTemplateTask.setFlowId(flowId);
		workTemplateTask.setNodeParentId(parentNoideId);
		if (null != element.attributeValue("HuiTuiBefore"))
			taskAction += "HuiTuiBefore,";
		if (null != element.attributeValue("HuiTuiStart"))
			taskAction += "HuiTuiStart,";
		if (null != element.attributeValue("ZhongZhi"))
			taskAction += "ZhongZhi,";
		// Drops the trailing comma, e.g. with HuiTuiBefore and ZhongZhi present the result is
		// "HuiTuiBefore,ZhongZhi"; with none present it stays empty.
		if (null != taskAction && taskAction.length() > 1)
			taskAction = taskAction.substring(0, taskAction.length() - 1);
		workTemplateTask.setNodeAction(taskAction);
		if (null != element.attributeValue("ShouDong"))
			nodeConvert = "ShouDong,";
		if (null != element.attributeValue("AnyFenPei"))
			nodeConvert += "AnyFenPei,";
		if (null != element.attributeValue("AnyShenPi"))
			nodeConvert += "AnyShenPi,";
		if (null != nodeConvert && nodeConvert.length() > 1)
			nodeConvert = nodeConvert.substring(0, nodeConvert.length() - 1);
		workTemplateTask.setNodeConvert(nodeConvert);
		boolean isUser = false;
		// Ids containing task need at least one non-empty receiver attribute among the six;
		// otherwise the message is stored and the node goes into neither list.
		if (element.attributeValue("nodeid").indexOf("task") != -1) {
			if (null != element.attributeValue("user") && !element.attributeValue("user").equals(""))
				isUser = true;
			if (null != element.attributeValue("dept") && !element.attributeValue("dept").equals(""))
				isUser = true;
			if (null != element.attributeValue("role") && !element.attributeValue("role").equals(""))
				isUser = true;
			if (null != element.attributeValue("title") && !element.attributeValue("title").equals(""))
				isUser = true;
			if (null != element.attributeValue("duty") && !element.attributeValue("duty").equals(""))
				isUser = true;
			if (null != element.attributeValue("relative") && !element.attributeValue("relative").equals(""))
				isUser = true;
			if (!isUser) {
				setMssage(element.attributeValue("name") + ",接收人为空");
				return;
			}
			workTemplateTask.setUsers(element.attributeValue("user"));
			workTemplateTask.setDepts(element.attributeValue("dept"));
			workTemplateTask.setRoles(element.attributeValue("role"));
			workTemplateTask.setTitle(element.attributeValue("title"));
			workTemplateTask.setDuty(element.attributeValue("duty"));
			workTemplateTask.setRelative(element.attributeValue("relative"));
		}
		workTemplateTask.setNodeDescription(element.attributeValue("description"));
		// Every accepted call adds to flowNodeList, while nodeList only gets the first bean for
		// each id.
		flowNodeList.add(workTemplateTask);
		if (isNode)
			nodeList.add(workTemplateTask);
	}

	/**
	 * 添加条件对象
	 * @param element
	 * @param flowId
	 */
	public void setWorkTemplateNodeWhere(Element element, String flowId) {
		// The expression and value attributes must be present, because replace on a missing one
		// throws NullPointerException.
		WorkTemplateNodeWhereBean wb = new WorkTemplateNodeWhereBean();
		wb.setColumnCode(element.attributeValue("code"));
		wb.setColumnName(element.attributeValue("name"));
		// Turns &lt; and &gt; text left in the attribute value into the comparison signs.
		wb.setExpression(element.attributeValue("expression").replace("&lt;", "<").replace("&gt;", ">"));
		wb.setFlowId(flowId);
		wb.setLparenthes(element.attributeValue("lparenthes"));
		wb.setRelation(element.attributeValue("relation"));
		wb.setRightValue(element.attributeValue("right"));
		wb.setRparenthes(element.attributeValue("rparenthes"));
		wb.setViewCode(element.attributeValue("view"));
		wb.setExpressionName(element.attributeValue("value").replace("&lt;", "<").replace("&gt;", ">"));
		this.nodeWhereList.add(wb);
	}

	public String getMssage() {
		return mssage;
	}

	public void setMssage(String mssage) {
		this.mssage = mssage;
	}

	public List<WorkTemplateNodeBean> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<WorkTemplateNodeBean> nodeList) {
		this.nodeList = nodeList;
	}

	public List<WorkTemplateNodeBean> getFlowNodeList() {
		return flowNodeList;
	}

	public void setFlowNodeList(List<WorkTemplateNodeBean> flowNodeList) {
		this.flowNodeList = flowNodeList;
	}

	public List<WorkTemplateNodeWhereBean> getNodeWhereList() {
		return nodeWhereList;
	}

	public void setNodeWhereList(List<WorkTemplateNodeWhereBean> nodeWhereList) {
		this.nodeWhereList = nodeWhereList;
	}
}
