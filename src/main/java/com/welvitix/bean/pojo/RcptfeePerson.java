package com.welvitix.bean.pojo;

import java.io.Serializable;

/**
 * 收费员: one row of the HIS staff view v_dw_gg_ry.
 */
public class RcptfeePerson implements Serializable {
    private String rybm; // RYBM, staff code
    private String name; // XM, staff name

    public String getRybm() {
        return rybm;
    }

    public void setRybm(String rybm) {
        this.rybm = rybm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One drop-down entry, as the other pojos write them: {"text":"code name","value":"code"}.
     */
    public String toSelectJsonString() {
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{\"text\":\"");
        jsonBuffer.append(rybm);
        jsonBuffer.append(" ");
        jsonBuffer.append(name);
        jsonBuffer.append("\",\"value\":\"");
        jsonBuffer.append(rybm);
        jsonBuffer.append("\"}");
        return jsonBuffer.toString();
    }
}
