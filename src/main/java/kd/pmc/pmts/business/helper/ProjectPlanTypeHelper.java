/*
 * Marks every project that owns one of the given tasks with plan type B and saves them.
 */
package kd.pmc.pmts.business.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目进度计划状态
 */
public class ProjectPlanTypeHelper {

    /**
     * 任务所属项目的进度计划状态置为 B（任务安排中）并保存
     */
    public static void projectPlanTypeTaskEdit(List<Object> taskIds) {
        // Collecting project ids in a set means a project with several listed tasks is loaded and
        // updated only once.
        Set<Long> projectIds = QueryServiceHelper.query("pmts_task", "projectnum", new QFilter("id", "in", taskIds).toArray()).stream()
                .map(row -> row.getLong("projectnum")).collect(Collectors.toSet());
        // Only plantype is loaded, because it is the only field changed before the update.
        DynamicObject[] projects = BusinessDataServiceHelper.load("pmts_project", "plantype", new QFilter("id", "in", projectIds).toArray());
        for (DynamicObject project : projects) {
            project.set("plantype", "B");
        }
        SaveServiceHelper.update(projects);
    }
}
