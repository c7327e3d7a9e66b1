/*
 * Mutable holder of eleven String fields, with one getter and one setter for each and nothing
 * else. No constructor is declared, so the implicit no-arg one leaves every field null until it is
 * set. Values pass through unchanged, so any parsing, checking or assembly of these parts is left
 * to whoever reads them.
 */
package com.welvitix.hbos.work.model;

public class WorkTemplateNodeWhereBean {

    private String flowId;
    private String viewCode;
    /**
     * lparenthes and rparenthes are stored as separate strings as given. Nothing here checks that
     * they balance across instances.
     */
    private String lparenthes;
    private String columnCode;
    private String columnName;
    /**
     * expression, expressionName and expressionCode are three independent strings, and setting one
     * never updates the others.
     */
    private String expression;
    /**
     * Kept as a String whatever the column holds, so any type conversion is left to the caller.
     */
    private String rightValue;
    private String rparenthes;
    /**
     * Stored verbatim; no allowed set of values is enforced here.
     */
    private String relation;
    private String expressionName;
    private String expressionCode;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getViewCode() {
        return viewCode;
    }

    public void setViewCode(String viewCode) {
        this.viewCode = viewCode;
    }

    public String getLparenthes() {
        return lparenthes;
    }

    public void setLparenthes(String lparenthes) {
        this.lparenthes = lparenthes;
    }

    public String getColumnCode() {
        return columnCode;
    }

    public void setColumnCode(String columnCode) {
        this.columnCode = columnCode;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getRparenthes() {
        return rparenthes;
    }

    public void setRparenthes(String rparenthes) {
        this.rparenthes = rparenthes;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getExpressionName() {
        return expressionName;
    }

    public void setExpressionName(String expressionName) {
        this.expressionName = expressionName;
    }

    public String getExpressionCode() {
        return expressionCode;
    }

    public void setExpressionCode(String expressionCode) {
        this.expressionCode = expressionCode;
    }
}
