/*
 * Groups the auxiliary accounting items of one named category within a company and account set.
 * toSelectJson wraps each item's own toSelectJson output in a {"data":[...]} object for a select
 * list.
 */
package com.welvitix.bean.pojo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Description: 辅助核算项目分类相关</p>
 */
public class AuxiliaryAccountCategory implements Serializable {
    private String comp_code;// varchar comp_code PK 否 30 纳入his
    private String copy_code;// varchar copy_code PK 否 30 纳入his
    private String categoryName;//内部编码 varchar category_name PK 否 辅助核算类别名称 60
    private Set auxiliaryAccountItems = new HashSet();//关联的辅助核算项目

    public String getComp_code() {
        return comp_code;
    }

    public void setComp_code(String comp_code) {
        this.comp_code = comp_code;
    }

    public String getCopy_code() {
        return copy_code;
    }

    public void setCopy_code(String copy_code) {
        this.copy_code = copy_code;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Set getAuxiliaryAccountItems() {
        return auxiliaryAccountItems;
    }

    public void setAuxiliaryAccountItems(Set auxiliaryAccountItems) {
        this.auxiliaryAccountItems = auxiliaryAccountItems;
    }

    public String toSelectJson() {
        // JSON entries follow the iteration order of whatever Set is held. The default HashSet
        // gives no fixed order, so the output order can vary.
        Object[] itemArray = auxiliaryAccountItems.toArray();
        AuxiliaryAccountItem item = null;
        StringBuffer jsonString = new StringBuffer();
        jsonString.append("{\"data\":[");

        int loop = itemArray.length;
        for (int i = 0; i < loop; i++) {
            item = (AuxiliaryAccountItem) itemArray[i];
            jsonString.append(item.toSelectJson());
            // A comma follows every entry except the last. An empty set yields {"data":[]}.
            if (i != loop - 1) {
                jsonString.append(",");
            }
        }
        jsonString.append("]}");

        return jsonString.toString();
    }
}
