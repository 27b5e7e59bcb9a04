/*
 * Turns a link JSON text into a GanttLinkTaskModel by reading its taskId and taskLinkId keys.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;

/**
 * 甘特图工具
 */
public class GanttUtils {

    /**
     * 解析连线 json：{"taskId": "...", "taskLinkId": "..."}
     */
    public static GanttLinkTaskModel getGanttLinkTaskModel(String json) {
        JSONObject link = JSON.parseObject(json);
        // A key that is absent from the JSON gives null for that id.
        return new GanttLinkTaskModel(link.getString("taskId"), link.getString("taskLinkId"));
    }
}
