/*
 * Mutable holder for one node of a work template: its name, its id and its parent's id, the
 * template and flow it belongs to, an action and a conversion value, and the users, departments,
 * roles, title, duty and relative that go with it. Every accessor is a plain get/set pair with no
 * checks. Callers either fill an empty instance through setters or use the full constructor. That
 * constructor leaves flowId and nodeDescription for their setters.
 */
package com.welvitix.hbos.work.model;

public class WorkTemplateNodeBean {

    private String nodeName;
    private String nodeId;
    /**
     * A primitive int, so it reads 0 until set, while every String field reads null.
     */
    private int templateId;
    /**
     * Held as a String, the same type as nodeId. Nothing here checks that it names an existing
     * node.
     */
    private String nodeParentId;
    private String nodeAction;
    private String nodeConvert;
    /**
     * users, depts and roles are each one String with no parsing, so any list format inside them
     * is kept exactly as given.
     */
    private String users;
    private String depts;
    private String roles;
    private String title;
    private String duty;
    private String relative;
    /**
     * Only its setter fills this field, because neither constructor assigns it.
     */
    private String flowId;
    private String nodeDescription;
    /**
     * Leaves all Strings null and templateId at 0, for callers that fill the bean through setters.
     */
    public WorkTemplateNodeBean(){
    }

    /**
     * Copies its arguments straight into the fields with no null or format checks. flowId and
     * nodeDescription stay null.
     */
    public WorkTemplateNodeBean(String nodeName, String nodeId, int exampleId, int templateId, String nodeParentId, String nodeAction, String nodeConvert, String users, String depts, String roles, String title, String duty, String relative) {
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

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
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
