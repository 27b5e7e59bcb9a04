/*
 * Immutable holder for the two task ids at the ends of a gantt link, set once in the constructor
 * and only read afterwards.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

/**
 * 甘特图连线模型：连线两端的任务，id 形如 task_g1_10（类型_甘特图_任务id）
 */
public class GanttLinkTaskModel {

    private final String taskId;

    private final String taskLinkId;

    public GanttLinkTaskModel(String taskId, String taskLinkId) {
        this.taskId = taskId;
        this.taskLinkId = taskLinkId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskLinkId() {
        return taskLinkId;
    }
}
