/*
 * Holds one workflow node's settings: its name and id, its parent node, its template and flow ids,
 * its action and preview settings, the receivers by person, department, role, title, duty and
 * relation, and a description. Each field has a plain getter and setter with no checks.
 */
package com.welvitix.hbos.work.model;

public class WorkTemplateNode {
	/**
	 * 节点名称
	 */
	private String nodeName;
	/**
	 * 节点主键
	 */
	private String nodeId;
	/**
	 * 节点对应应用模板ID
	 */
	private int templateId;
	/**
	 * 节点父节点ID
	 */
	private String nodeParentId;
	/**
	 * 节点触发行为
	 */
	private String nodeAction;
	/**
	 * 节点预览行为
	 */
	private String nodeConvert;
	/**
	 * 接收人(自然人)
	 */
	private String users;
	/**
	 * 接收人(部门)
	 */
	private String depts;
	/**
	 * 接收人(角色)
	 */
	private String roles;
	/**
	 * 接收人(职务)
	 */
	private String title;
	/**
	 * 接收人(职责)
	 */
	private String duty;

	/**
	 * 流程Id
	 */
	private int flowId;
   
	/**
	 * 接收人(相对关系)
	 */
	private String relative;

	/**
	 * 节点描述
	 */
	private String nodeDescription;
	
	/**
	 * Leaves every string null and both ids at 0.
	 */
	public WorkTemplateNode() {
		super();
	}

	/**
	 * Sets every field except flowId and nodeDescription, which keep their defaults of 0 and null;
	 * the exampleId argument is not stored in any field.
	 */
	public WorkTemplateNode(String nodeName, String nodeId, int exampleId,
			int templateId, String nodeParentId, String nodeAction,
			String nodeConvert, String users, String depts, String roles,
			String title, String duty, String relative) {
		super();
		this.nodeName = nodeName;
		this.nodeId = nodeId;
		this.templateId = templateId;
		this.nodeParentId = nodeParentId;
		this.nodeAction = nodeAction;
		this.nodeConvert = nodeConvert;
		this.users = users;
		this.depts = depts;
		this.roles = roles;
		this.title = title;
		this.duty = duty;
		this.relative = relative;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}


	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getNodeParentId() {
		return nodeParentId;
	}

	public void setNodeParentId(String nodeParentId) {
		this.nodeParentId = nodeParentId;
	}

	public String getNodeAction() {
		return nodeAction;
	}

	public void setNodeAction(String nodeAction) {
		this.nodeAction = nodeAction;
	}

	public String getNodeConvert() {
		return nodeConvert;
	}

	public void setNodeConvert(String nodeConvert) {
		this.nodeConvert = nodeConvert;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getDepts() {
		return depts;
	}

	public void setDepts(String depts) {
		this.depts = depts;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDuty() {
		return duty;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}

	/**
	 * Here flowId is an int, so a value that isn't numeric can't be held in this field.
	 */
	public int getFlowId() {
		return flowId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	public String getRelative() {
		return relative;
	}

	public void setRelative(String relative) {
		this.relative = relative;
	}

	public String getNodeDescription() {
		return nodeDescription;
	}

	public void setNodeDescription(String nodeDescription) {
		this.nodeDescription = nodeDescription;
	}
}
