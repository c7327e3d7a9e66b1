/*
 * One auxiliary accounting item, identified by itemId, whose display name the subject service may
 * fill in after loading.
 */
package com.welvitix.bean.pojo;

import java.io.Serializable;

/**
 * <p>Description: 辅助核算项目详细相关</p>
 */
public class AuxiliaryAccountItem implements Serializable, Comparable {
    private String itemId;//内部编码 varchar item_id PK 否 辅助核算项目编码 60
    private String itemName;//内部编码 varchar item_name 否 辅助核算项目名称 120

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String toSelectJson() {
        StringBuffer jsonBuffer = new StringBuffer();
        // Example: itemId 01 and itemName Ward give {"text":"01 Ward","value":"01"}. A null name
        // prints as null.
        jsonBuffer.append("{\"text\":");
        jsonBuffer.append("\"");
        jsonBuffer.append(itemId);
        jsonBuffer.append(" ");
        jsonBuffer.append(itemName);
        jsonBuffer.append("\",");
        jsonBuffer.append("\"value\":");
        jsonBuffer.append("\"");
        jsonBuffer.append(itemId);
        jsonBuffer.append("\"}");
        return jsonBuffer.toString();
    }

    @Override
    public int compareTo(Object item) {
        AuxiliaryAccountItem tmpItem = (AuxiliaryAccountItem) item;
        // Orders items by itemId, case-sensitively and lexicographically, even though the service
        // matches IDs ignoring case.
        return itemId.compareTo(tmpItem.itemId);
    }
}
