package com.github.obmemex.schedule2.beans.task;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.tools.SerialUtil;

/**
 * The stored step record of one run: its version and the steps done, as the JSON text the host
 * keeps.
 */
public class FlowInfo {
    private String version;
    private String info;
    private JSONObject jsonInfo;

    /**
     * A run without a version gets a new one; a stored one is kept, so a retried run reuses its
     * versioned work tables.
     */
    public void initVersion(String taskKey, SerialUtil serialUtil) {
        if (StringUtil.isNull(version)) {
            version = serialUtil.serialNumber();
        }
    }

    public void initInfo() {
        jsonInfo = StringUtil.isNull(info) ? new JSONObject() : JSONObject.parseObject(info);
    }

    public JSONObject getJsonInfo() {
        return jsonInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
