/*
 * Keeps a task's plan dates and its two-way predecessor/successor links consistent when the task
 * is saved or submitted, and marks the project plan as being edited after a Gantt "crossline"
 * operation. On save or submit, the first data entity gets its dates recalculated from its
 * predecessor rows. If the task already exists in pmts_task, the stored copy is compared with the
 * incoming one, and direct SQL inserts, deletes and updates mirror each predecessor change into
 * the linked task's successor table. A delayed date recalculation may then be started, and WBS
 * ordering is refreshed if the WBS changed. A new task only gets mirror rows inserted and an order
 * number assigned.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.PmtsTaskDelayHelper;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;
import kd.pmc.pmts.business.helper.SimpleTaskCaculateHelper;
import kd.pmc.pmts.business.helper.TaskScheduleUpDownHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 任务表 保存操作插件
 */
public class WorkScheduleOp extends AbstractOperationServicePlugIn {
	/**
	 * Loads the relation-entry fields, dates, duration, WBS and project fields onto the data
	 * package, because beginOperationTransaction and the relation helpers read them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("prepositiontaskentry.prepositiontask");
		e.getFieldKeys().add("postpositiontaskentry.postpositiontask");
		e.getFieldKeys().add("prepositiontaskentry.taskrelation");
		e.getFieldKeys().add("postpositiontaskentry.taskrelationtwo");
		e.getFieldKeys().add("wbs");
		e.getFieldKeys().add("planitertdate");
		e.getFieldKeys().add("planenddate");
		e.getFieldKeys().add("durationunit");
		e.getFieldKeys().add("taskrelation");
		e.getFieldKeys().add("predelayed");
		e.getFieldKeys().add("prepositiontask");
		e.getFieldKeys().add("plantime");
		e.getFieldKeys().add("planstartdate");
		e.getFieldKeys().add("planenddate");
		e.getFieldKeys().add("projectnum");
		e.getFieldKeys().add("subsectionentry");
	}

	/**
	 * Each value holds seven parts split by "-": entry name, task field, table, relation field on
	 * the linked side, relation field on the current side, delay field, and the column list (fid,
	 * fentryid, linked-task column, relation column, delay column). Both changePositiontask
	 * methods read it by index.
	 */
	private static Map<String, String> dataMap = new HashMap<String, String>() {
		{
			// The "postpositiontask" key describes the predecessor entry and t_pmts_pre_task, with
			// relation parts taskrelation/taskrelationtwo and delay postdelayed.
			put("postpositiontask",
					"prepositiontaskentry-prepositiontask-t_pmts_pre_task"
							+ "-taskrelation-taskrelationtwo-postdelayed-fid,fentryid,fprepositiontaskid,ftaskrelation,fpredelayed");
			// Both shown callers pass "prepositiontask". Each predecessor row of the current task
			// is therefore mirrored as a row in t_pmts_post_task, with fid set to the
			// predecessor's id and fpostpositiontaskid set to the current task's id.
			put("prepositiontask",
					"postpositiontaskentry-postpositiontask-t_pmts_post_task"
							+ "-taskrelationtwo-taskrelation-predelayed-fid,fentryid,fpostpositiontaskid,ftaskrelationtwo,fpostdelayed");
		}
	};

	/**
	 * 比较两个日期是否被改变
	 * 
	 * @param bdate
	 * @param date
	 * @return
	 */
	private boolean dateIsChange(Date bdate, Date date) {
		// If both dates are null the result is false. If exactly one is null it is true. If both
		// are set, it is true only when their millisecond values differ.
		if (Objects.nonNull(bdate) && Objects.nonNull(date)) {
			if (bdate.getTime() != date.getTime()) {
				return true;
			}
		} else if ((Objects.isNull(bdate) && Objects.nonNull(date)) || (Objects.nonNull(bdate) && Objects.isNull(date))) {
			return true;
		}
		return false;
	}

	/**
	 * 操作前处理前置任务发生变化的前置任务和后置任务
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String key = e.getOperationKey();
		// Only save and submit are handled, and only the first data entity is processed.
		if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit")) {
			Set<DynamicObject> objectSet = new HashSet<>(100);
			DynamicObject dynamicObject = e.getDataEntities()[0];
			DynamicObjectCollection afterPrePositiontaskentry = dynamicObject.getDynamicObjectCollection("prepositiontaskentry");
			DynamicObjectCollection afterPositiontaskentry = dynamicObject.getDynamicObjectCollection("postpositiontaskentry");
			// 计算开始日期和结束日期
			Map<String, Date> dateMap = PmtsTaskDelayHelper.calDateByPreTask(afterPrePositiontaskentry, dynamicObject.getBigDecimal("plantime"), null);
			if (!dateMap.isEmpty()) {
				dynamicObject.set("planstartdate", dateMap.get("planstartdate"));
				dynamicObject.set("planenddate", dateMap.get("planenddate"));
				// 同时更新关键里程碑信息
				PmtsTaskDelayHelper.setSubTaskData(dynamicObject, dateMap);
			}
			// These values are taken before the no-predecessor branch below can reset the dates.
			// The later null checks and the recalculation trigger use this snapshot.
			Date newplanstartdate = dynamicObject.getDate("planstartdate");
			Date newplanenddate = dynamicObject.getDate("planenddate");
			// 任务已存在时处理前置、后置任务的变化
			if (QueryServiceHelper.exists("pmts_task", dynamicObject.get("id"))) {
				List<DynamicObject> dylist = new ArrayList<>(afterPositiontaskentry.size() + 1);
				afterPositiontaskentry.forEach(obj -> dylist.add(obj.getDynamicObject("postpositiontask")));
				DynamicObject[] objs = dylist.toArray(new DynamicObject[0]);
				// The cycle check runs only when there is at least one successor. Any exception it
				// throws is rethrown as a KDBizException with the same message.
				if (ArrayUtils.isNotEmpty(objs)) {
					// 校验后置任务建立的关系是否存在提交循环图
					try {
						SimpleTaskCaculateHelper.checkCircle(objs);
					} catch (Exception exception) {
						throw new KDBizException(exception.getMessage());
					}
				}
				// This is the stored version of the task. It supplies the old predecessor rows,
				// the old dates and the old WBS.
				DynamicObject beforeUpateObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "pmts_task");
				beforeUpateObject.getDynamicObjectCollection("postpositiontaskentry");
				DynamicObjectCollection boforePrePositiontaskentry = beforeUpateObject.getDynamicObjectCollection("prepositiontaskentry");
				// Dates are rebuilt only when the number of predecessor rows changed and no rows
				// remain. They are then based on the project, not on predecessors.
				if (!(boforePrePositiontaskentry.size() == afterPrePositiontaskentry.size())) {
					// 如果没有前置任务，计算操作后任务的开始时间
					if (afterPrePositiontaskentry.size() == 0) {
						DynamicObject project = dynamicObject.getDynamicObject("projectnum");
						// 项目开始时间
						Date planstartdate = project.getDate("expstartdate");
						// A non-null day-one date for the project replaces the project's
						// expstartdate as the start.
						Date dayOne = PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"), 0L);
						if(dayOne!=null) {
							planstartdate = dayOne;
						}
						//计划周期
						BigDecimal unit = PmtsTaskValueHelper.getUnit(null);
						// Duration in milliseconds is plantime times the unit, as a long.
						Date planenddate = new Date(planstartdate.getTime() + dynamicObject.getBigDecimal("plantime").multiply(unit).longValue());
						dynamicObject.set("planstartdate", planstartdate);
						dynamicObject.set("planenddate", planenddate);
						
						Map<String,Date> subDateMap=new HashMap<>();
						subDateMap.put("planstartdate", planstartdate);
						subDateMap.put("planenddate", planenddate);
						// 同时更新关键里程碑信息
						PmtsTaskDelayHelper.setSubTaskData(dynamicObject, subDateMap);
					}
				}
				Date oldplanstartdate = beforeUpateObject.getDate("planstartdate");
				Date oldplanenddate = beforeUpateObject.getDate("planenddate");
				// The stored dates are compared with the current ones. The end date is checked
				// only if the start date is unchanged.
				boolean isChange = dateIsChange(oldplanstartdate, dynamicObject.getDate("planstartdate"));
				if (!isChange) {
					isChange = dateIsChange(oldplanenddate, dynamicObject.getDate("planenddate"));
				}
				// A downstream delayed recalculation starts only when a date changed, at least one
				// snapshot date is non-null, and the operation carries a pageId variable.
				if (isChange && (newplanstartdate != null || newplanenddate != null) // 新的开始结束时间不为空
						&& operateOption.containsVariable("pageId")) {
					PmtsTaskValueHelper.startCalTaskDateDalayed(dynamicObject, operateOption.getVariableValue("pageId"));
				}
				SaveServiceHelper.update(objectSet.toArray(new DynamicObject[objectSet.size()]));
                // 更新当前任务相关的前置、后置关系数据
				changePositiontask(afterPrePositiontaskentry, dynamicObject, "prepositiontask", updatedEntrys(boforePrePositiontaskentry, afterPrePositiontaskentry, "prepositiontask", "taskrelation", "predelayed"));
				DynamicObject beforeUpateWbsObject = beforeUpateObject.getDynamicObject("wbs");
				DynamicObject wbsObject = dynamicObject.getDynamicObject("wbs");
				// Order numbers are rebuilt when the WBS goes from set to empty, from empty to
				// set, or to a different id. If both are empty, nothing happens.
				if ((Objects.nonNull(beforeUpateWbsObject) && Objects.isNull(wbsObject)) || (Objects.nonNull(wbsObject) && Objects.isNull(beforeUpateWbsObject))) {
					TaskScheduleUpDownHelper.saveOrdernoByWbsChange(dynamicObject);
				} else if (Objects.nonNull(beforeUpateWbsObject) && Objects.nonNull(wbsObject)) {
					if (!StringUtils.equals(beforeUpateWbsObject.getString("id"), wbsObject.getString("id"))) {
						TaskScheduleUpDownHelper.saveOrdernoByWbsChange(dynamicObject);
					}
				}
			} else {
				// 新增的任务需要将相关的后置任务前置信息进行同步
				// 更新当前任务相关的前置、后置关系数据
				changePositiontask(afterPrePositiontaskentry, "prepositiontask", dynamicObject);
				// 排序信息
				TaskScheduleUpDownHelper.saveOrderno(dynamicObject);
			}
			// 计划开始时间和结束时间都为空的情况下，更新后置任务开始和结束时间
			if (newplanstartdate == null && newplanenddate == null) {
				Set<DynamicObject> set = new HashSet<>(100);
				for (DynamicObject object : afterPositiontaskentry) {
					DynamicObject postpositiontask = PmtsTaskValueHelper.getDynamicObject(object.getDynamicObject("postpositiontask"));
					dateMap = PmtsTaskDelayHelper.calDateByPreTask(postpositiontask.getDynamicObjectCollection("prepositiontaskentry"),
							postpositiontask.getBigDecimal("plantime"), dynamicObject);
					if (!dateMap.isEmpty()) {
						postpositiontask.set("planstartdate", dateMap.get("planstartdate"));
						postpositiontask.set("planenddate", dateMap.get("planenddate"));
						// 判断是否需要重新计算后续任务的开始结束时间
						if (operateOption.containsVariable("pageId")) {
							PmtsTaskValueHelper.startCalTaskDateDalayed(postpositiontask, operateOption.getVariableValue("pageId"));
						}
						set.add(postpositiontask);
					}
				}
				// The update call runs only when at least one successor received new dates.
				if (!set.isEmpty()) {
					SaveServiceHelper.update(set.toArray(new DynamicObject[set.size()]));
				}
			} 
			// Save and submit both end by marking the result with the "isRefresh" sponsor.
			operationResult.setSponsor("isRefresh");
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String key = e.getOperationKey();
		// For crossline, the Gantt link model is parsed from the operation variable of the same
		// name. The task id and the linked task id are both passed on.
		if (StringUtils.equals(key, "crossline")) {
			GanttLinkTaskModel ganttLinkTaskModel = GanttUtils.getGanttLinkTaskModel(operateOption.getVariableValue("crossline")); // 解析model
			// The third "_"-separated segment is taken as the numeric id, so "a_b_123" gives 123.
			// Fewer segments or a non-numeric segment throws.
			String taskId = ganttLinkTaskModel.getTaskId().split("_")[2];
			String taskLinkId = ganttLinkTaskModel.getTaskLinkId().split("_")[2];
			List<Object> idList = Arrays.asList(Long.parseLong(taskId),Long.parseLong(taskLinkId));
			// 设置项目进度为项目任务安排中
			ProjectPlanTypeHelper.projectPlanTypeTaskEdit(idList);
		}
	}

	/**
	 * 修改过的前置任务行和后置任务行
	 * 
	 * @param boforeTaskentry
	 * @param afterTaskentry
	 * @param positiontaskname
	 * @param taskrelation
	 * @param delayed
	 * @return
	 */
	private Map<String, List<DynamicObject>> updatedEntrys(DynamicObjectCollection boforeTaskentry,DynamicObjectCollection afterTaskentry,
			String positiontaskname, String taskrelation, String delayed) {
		// "ilist" collects the linked task objects from before-rows whose task id matches no
		// after-row. "ulist" collects after-rows whose task id matches a before-row but whose
		// relation or delay differs. For example, before {A,B} and after {B′,C}, where B′ has a
		// new relation, give ilist [A] and ulist [B′]. C is handled by the insert loop.
		Map<String, List<DynamicObject>> updatedEntrysMap = new HashMap<>();
		List<DynamicObject> ilist = new ArrayList<>();
		List<DynamicObject> ulist = new ArrayList<>();
		for (DynamicObject beforeObject : boforeTaskentry) {
			int icount = 0;
			DynamicObject beforepositiontask = beforeObject.getDynamicObject(positiontaskname);
			for (DynamicObject afterObject : afterTaskentry) {
				DynamicObject afterpositiontask = afterObject.getDynamicObject(positiontaskname);
				if (beforepositiontask != null && afterpositiontask != null) {
					boolean isIdEquals = StringUtils.equals(beforepositiontask.getString("id"), afterpositiontask.getString("id"));
					if (isIdEquals) {
						icount++;
					}
				}
			}
			// A before-row with a null task never matches, so null is added to ilist. Callers skip
			// null entries.
			if (icount == 0) {
				ilist.add(beforepositiontask);
			}
			updatedEntrysMap.put("ilist", ilist);
		}
		for (DynamicObject afterObject : afterTaskentry) {
			int ucount = 0;
			DynamicObject afterpositiontask = afterObject.getDynamicObject(positiontaskname);
			for (DynamicObject beforeObject : boforeTaskentry) {
				DynamicObject beforepositiontask = beforeObject.getDynamicObject(positiontaskname);
				if (beforepositiontask != null && afterpositiontask != null) {
					boolean isIdEquals = StringUtils.equals(beforepositiontask.getString("id"), afterpositiontask.getString("id"));
					boolean isPostionEquals = StringUtils.equals(beforeObject.getString(taskrelation), afterObject.getString(taskrelation));
					// This is true when the delays are equal. Objects.equals on BigDecimal also
					// compares scale, so 1.0 and 1.00 count as different.
					boolean isDelayedChange = Objects.equals(beforeObject.get(delayed), afterObject.get(delayed));
					// One differing match is enough, so the inner loop stops at the first one.
					if (isIdEquals && (!isPostionEquals || !isDelayedChange)) {
						ucount++;
						break;
					}
				}
			}
			if (ucount > 0) {
				ulist.add(afterObject);
			}
			// The keys are put only inside the loops. If a collection is empty, its key is missing
			// and get returns null, which the caller checks.
			updatedEntrysMap.put("ulist", ulist);
		}
		return updatedEntrysMap;
	}

	/**
	 * 变更前置、后置任务
	 * 
	 * @param positiontaskentry
	 *            前置/后置单据体
	 * @param positiontaskname
	 *            前置/后置 字段名
	 * @param dynamicObject
	 *            数据包对象
	 */
	private void changePositiontask(DynamicObjectCollection positiontaskentry, String positiontaskname,DynamicObject dynamicObject) {
		// Only the table, relation field, delay field and column list are used here. Rows without
		// a linked task or without a relation value are skipped.
		String tablename = dataMap.get(positiontaskname).split("-")[2];
		String relation = dataMap.get(positiontaskname).split("-")[4];
		String delayed = dataMap.get(positiontaskname).split("-")[5];
		String fileds = dataMap.get(positiontaskname).split("-")[6];
		DynamicObjectType objType = dynamicObject.getDynamicObjectType();
		for (DynamicObject object : positiontaskentry) {
			DynamicObject positiontask = object.getDynamicObject(positiontaskname);
			if (positiontask != null) {
				DynamicObject postentry = new DynamicObject(objType);
				if (StringUtils.isEmpty(object.getString(relation))) {
					continue;
				}
				// The values follow the column list: the linked task id as fid, a new entry id,
				// the current task id, the relation and the raw delay value.
				Object[] params = { positiontask.get("id"), ID.genLongId(), dynamicObject.get("id"),object.getString(relation),object.get(delayed) };
				String sql = String.format("insert into %s(%s) values(?,?,?,?,?)", tablename, fileds);
				insertEntryData(postentry, params, sql);
			}
		}
	}
	
	/**
	 * 前置任务进行修改后更新数据
	 * @param positiontaskentry
	 * @param dynamicObject
	 * @param positiontaskname
	 * @param updatedEntrysMap
	 */
	private void changePositiontask(DynamicObjectCollection positiontaskentry, DynamicObject dynamicObject, String positiontaskname, Map<String, List<DynamicObject>> updatedEntrysMap) {
		// This runs in three passes. It inserts mirror rows that are not yet in the table, deletes
		// mirror rows of removed links, and updates relation and delay on edited links. All
		// changes are made by direct SQL on the linked tasks' table.
		String entryname = dataMap.get(positiontaskname).split("-")[0];
		String taskname = dataMap.get(positiontaskname).split("-")[1];
		String tablename = dataMap.get(positiontaskname).split("-")[2];
		String taskrelation = dataMap.get(positiontaskname).split("-")[3];
		String relation = dataMap.get(positiontaskname).split("-")[4];
		String delayed = dataMap.get(positiontaskname).split("-")[5];
		String fileds = dataMap.get(positiontaskname).split("-")[6];
		// 根据id修改前置或后置单据体上的任务信息
		for (DynamicObject object : positiontaskentry) {
			DynamicObject positiontask = object.getDynamicObject(positiontaskname);
			if (positiontask != null && !StringUtils.isEmpty(object.getString(relation))) {
				// 后置时为 "postpositiontaskentry"，前置为"prepositiontaskentry"
				DynamicObjectCollection connectEntrys = positiontask.getDynamicObjectCollection(entryname);
				DynamicObjectType objType = connectEntrys.getDynamicObjectType();
				DynamicObject postentry = new DynamicObject(objType);
				// 查询重复数据
				String querySql = String.format("select count(1) from %s where fid=? and %s=?", tablename, fileds.split(",")[2]);
				Integer count = queryEntryCount(querySql, positiontask, dynamicObject, object);
				if (count == 0) {
					Object[] params = { positiontask.get("id"), ID.genLongId(), dynamicObject.get("id"),object.getString(relation), 
							object.getBigDecimal(delayed).doubleValue() };
						String sql = String.format("insert into %s(%s) values(?,?,?,?,?)", tablename, fileds);
						insertEntryData(postentry, params, sql);
					}
				}
			}

		// 根据id移除前置或后置单据体上的任务信息
		List<DynamicObject> ilist = updatedEntrysMap.get("ilist");
		// For each removed predecessor, its stored copy is loaded and its successor row pointing
		// at the current task is deleted.
		if (ilist != null) {
			for (DynamicObject updatedEntry : ilist) {
				if (updatedEntry != null) {
					DynamicObject object = BusinessDataServiceHelper.loadSingle(updatedEntry.get("id"), "pmts_task");
					deleteEntryData(object.getDynamicObjectCollection(entryname), taskname, dynamicObject.getString("id"), tablename);
				}
			}
		}

		// 修改前置或后置单据体中对应的前置关系和延迟时间
		List<DynamicObject> ulist = updatedEntrysMap.get("ulist");
		if (ulist != null) {
			for (DynamicObject updatedEntry : ulist) {
				if (updatedEntry != null) {
					DynamicObject updatePositiontask = updatedEntry.getDynamicObject(positiontaskname);
					DynamicObject object = BusinessDataServiceHelper.loadSingle(updatePositiontask.get("id"), "pmts_task");
					// With the shown callers taskname is "postpositiontask", so the relation value
					// is read from the row's "taskrelation" field.
					if (StringUtils.equals(taskname, "prepositiontask")) {
						taskrelation = "taskrelationtwo";
					} else {
						taskrelation = "taskrelation";
					}
					// Columns 3 and 4 of the list (relation and delay) are set on the linked
					// task's matching successor row.
					updateEntryData(object.getDynamicObjectCollection(entryname), taskname, dynamicObject.getString("id"), updatedEntry.getString(taskrelation),
							updatedEntry.getBigDecimal(delayed).doubleValue(), fileds.split(",")[3], fileds.split(",")[4], tablename);
				}
			}
		}
	}
	
	/**
	 * 查询数据库中是否已经存在相同数据
	 * @param querySql
	 * @param positiontask
	 * @param dynamicObject
	 * @return
	 */
	private int queryEntryCount(String querySql, DynamicObject positiontask, DynamicObject dynamicObject,DynamicObject object) {
		// The parameters are the linked task id and the current task id, in the order of the two
		// placeholders. The route comes from the entry row's entity type.
		Object[] queryParams = { positiontask.get("id"), dynamicObject.get("id") };
		String algoKey = this.getClass().getName() + ".query_resume";
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.of(object.getDataEntityType().getDBRouteKey()), querySql, queryParams)) {
			// count(1) always returns one row, and its first column is the count. The try block
			// closes the DataSet.
			return ds.next().getInteger(0);
		}
	}
	
	/**
	 * 插入数据
	 * @param object
	 * @param params
	 * @param sql
	 */
	private void insertEntryData(DynamicObject object,Object[] params, String sql) {
		// This runs any parameterised statement, not just inserts, on the DB route of the given
		// object's entity type. updateEntryData also uses it for updates.
		DBRoute dbRoute = DBRoute.of(object.getDataEntityType().getDBRouteKey());
		DB.execute(dbRoute, sql, params);
	}
	
	/**
	 * 更新数据
	 * @param taskentrys
	 * @param positiontaskname
	 * @param id
	 * @param taskrelation
	 * @param time
	 * @param relation
	 * @param delayed
	 * @param tablename
	 */
	private void updateEntryData(DynamicObjectCollection taskentrys, String positiontaskname, String id, String taskrelation, double time, String relation, String delayed, String tablename) {
		// Only the first row whose task id equals the given id is updated. The row's first
		// property value is used as fentryid.
		for (Iterator<DynamicObject> iterator = taskentrys.iterator(); iterator.hasNext();) {
			DynamicObject object = iterator.next();
			DynamicObject positiontask = object.getDynamicObject(positiontaskname);
			if (positiontask == null) {
				continue;
			}
			boolean idEqual = StringUtils.equals(positiontask.getString("id"), id);
			if (idEqual) {
				Object[] params = { taskrelation, time, object.get(0) };
				String sql = String.format("update %s set %s=?,%s=? where fentryid=?", tablename, relation, delayed);
				insertEntryData(positiontask, params, sql);
				break;
			}
		}
	}
	
	/**
	 * 删除数据
	 * @param taskentrys
	 * @param positiontaskname
	 * @param id
	 * @param tableName
	 */
	private void deleteEntryData(DynamicObjectCollection taskentrys, String positiontaskname, String id, String tableName) {
		// Only the first row whose task id equals the given id is removed. A blank table name
		// removes it from the in-memory collection, and any other name deletes it in the database.
		for (Iterator<DynamicObject> iterator = taskentrys.iterator(); iterator.hasNext();) {
			DynamicObject object = iterator.next();
			DynamicObject positiontask = object.getDynamicObject(positiontaskname);
			if (positiontask == null) {
				continue;
			}
			boolean idEqual = StringUtils.equals(positiontask.getString("id"), id);
			if (!idEqual) {
				continue;
			}
			if (StringUtils.isBlank(tableName)) {
				iterator.remove();
			} else {
				// 使用sql删除
				executeDelete(object, tableName);
			}
			break;
		}
	}
	
	/**
	 * 执行删除数据
	 * @param object
	 * @param tableName
	 */
	private void executeDelete(DynamicObject object, String tableName) {
		DBRoute dbRoute = DBRoute.of(object.getDataEntityType().getDBRouteKey());
		// The row is deleted by fentryid, with the row's first property value as the key.
		String sql = String.format("delete from %s  where fentryid=?", tableName);
		DB.execute(dbRoute, sql, new Object[] { object.get(0) });
	}
	
	
}
