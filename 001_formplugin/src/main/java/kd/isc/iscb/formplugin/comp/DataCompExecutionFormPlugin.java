/*
 * Shows one data comparison execution read-only, filling count, state and time fields and a
 * written conclusion from the stored execution record plus per-status counts of its detail rows.
 * beforeBindData and the fresh_bill operation both load the record and hand it to showTips, which
 * writes into the model and builds the conclusion. getCount issues one SQL count per compensation
 * state. The datasyn operation opens a modal compensation progress form, and closing that form
 * triggers a refresh through closedCallBack.
 */
package kd.isc.iscb.formplugin.comp;

import java.sql.Connection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompExecutionFormPlugin extends AbstractFormPlugin {
	/**
	 * Keys used both as model field names and as property names on the loaded execution record.
	 */
	private static final String END_TIME = "end_time";
	private static final String START_TIME = "start_time";
	private static final String STATE = "state";
	private static final String EXECUTE_COUNT = "execute_count";
	private static final String SOURCE_COUNT = "source_count";
	private static final String DATA_COMP_SYN = "data_comp_syn";
	private static final String DATA_COMP = "data_comp";
	private static final String NUMBER = "number";
	private static final String TAR_NO_SYN_COUNT = "tar_no_syn_count";
	private static final String TAR_NO_EXIST_COUNT = "tar_no_exist_count";
	private static final String ISC_DATA_COMP_EXE = "isc_data_comp_exe";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 设置查看模式
		this.getView().setStatus(OperationStatus.VIEW);
		// 获取form对象
		Object object = e.getSource();
		if (object instanceof BillView) {
			BillView view = (BillView) object;
			FormShowParameter showParameter = view.getFormShowParameter();
			if (showParameter == null) {
				return;
			}
			// Assumes the show parameter is a BillShowParameter, the one that carries the record's
			// primary key.
			Object pkId = ((BillShowParameter) showParameter).getPkId();
			if (pkId != null) {
				DynamicObject execution = BusinessDataServiceHelper.loadSingle(pkId, ISC_DATA_COMP_EXE);
				showTips(execution);
			}
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// showTips writes values into the model, so without this the close would see them as
		// unsaved edits.
		e.setCheckDataChange(false);

	}

	@Override
	public void afterDoOperation (AfterDoOperationEventArgs evt) {
		super.afterDoOperation (evt);
		String operationKey = evt.getOperateKey();
		// show_log opens the detail list modally through FormOpener, passing the selected
		// execution id with the field name data_comp_exe.
		if (StringUtils.equals("show_log", operationKey)) {
			// 查看日志
			Map<String, Object> param = new HashMap<>();
			param.put("showType", ShowType.Modal);
			FormOpener.showList(this, "isc_data_comp_exe_det", "data_comp_exe", D.s(FormOpener.getSelectedId(this, evt)), param);

		} else if (StringUtils.equals("fresh_bill", operationKey)) {
			// Reloads the execution by its number with only the listed fields, so counts written
			// by a finished comparison or compensation show up without reopening the form.
			String number = D.s(this.getModel().getValue(NUMBER));
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(ISC_DATA_COMP_EXE,
					"strategy,source_count,tar_no_exist_count,tar_no_syn_count,tar_no_same_count,state,start_time,end_time,execute_count",
					new QFilter[] { new QFilter("number", "=", number) });
			showTips(execution);
		} else if (StringUtils.equals("datasyn", operationKey)) {
			// 数据正常 直接返回
			long no_exist_count = D.l(this.getModel().getDataEntity(true).get(TAR_NO_EXIST_COUNT));
			long no_syn_count = D.l(this.getModel().getDataEntity(true).get(TAR_NO_SYN_COUNT));
			if (no_exist_count == 0 && no_syn_count == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("数据正常不需要数据补偿！", "DataCompExecutionFormPlugin_0", "isc-iscb-platform-formplugin"));
				return;
			}
			DynamicObject data_comp = (DynamicObject) this.getModel().getDataEntity(true).get(DATA_COMP);
			Object number = getModel().getDataEntity().getString(NUMBER);
			openForm(data_comp, number);

		}
	}

	/**
	 * Passes the comparison id, the execution number and the execution id to the progress form as
	 * custom params. The caption holds the comparison name cut to 20 characters. The DATA_COMP_SYN
	 * close callback ties this form to closedCallBack.
	 */
	public void openForm(DynamicObject data_comp, Object number) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setFormId("isc_data_compst_progress");
		showParameter.setCustomParam("data_comp_id", data_comp.getPkValue());
		showParameter.setCustomParam("number", number);
		showParameter.setCustomParam("executionId", this.getModel().getDataEntity(true).getPkValue());
		showParameter.setCaption(String.format(ResManager.loadKDString("数据补偿：%s", "DataCompExecutionFormPlugin_15", "isc-iscb-platform-formplugin"), StringUtil.trim(data_comp.getString("name"), 20)));
		showParameter.setCloseCallBack(new CloseCallBack(this, DATA_COMP_SYN));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack (ClosedCallBackEvent evt) {
		super.closedCallBack (evt);
		// Only the compensation form's close triggers a refresh, so the counts reflect the
		// compensation just run.
		if (StringUtils.equals(evt.getActionId(), DATA_COMP_SYN)) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Does nothing on a null record. Otherwise it copies the counts, state and times into the
	 * model and builds the conclusion: a state message, then the compensation counts appended.
	 * Example: state S, 2 missing rows, 0 unupdated, 2 compensated gives the missing-row message
	 * followed by the success message.
	 */
	private void showTips(DynamicObject execution) {
		if (execution != null) {
			String source_count = execution.getString(SOURCE_COUNT);
			this.getModel().setValue(SOURCE_COUNT, source_count);
			String tar_no_exist_count = execution.getString(TAR_NO_EXIST_COUNT);
			this.getModel().setValue(TAR_NO_EXIST_COUNT, tar_no_exist_count);
			String tar_no_syn_count = execution.getString(TAR_NO_SYN_COUNT);
			this.getModel().setValue(TAR_NO_SYN_COUNT, tar_no_syn_count);
			this.getModel().setValue(EXECUTE_COUNT, execution.get(EXECUTE_COUNT));
			String state = execution.getString(STATE);
			this.getModel().setValue(STATE, state);
			this.getModel().setValue(START_TIME, execution.getString(START_TIME));
			this.getModel().setValue(END_TIME, execution.getString(END_TIME));
			String content = "";

			Object executionId = execution.getPkValue();
			// Counts detail rows per compensation state: S successful, F failed, N not yet
			// compensated, as the messages below show.
			Object compensate_su = getCount(executionId, "S");
			Object compensate_fa = getCount(executionId, "F");
			Object compensate_no = getCount(executionId, "N");

			// F and X give a fixed failed or cancelled message. S, P and N build the message from
			// the counts, and any other state adds nothing here.
			if ("F".equalsIgnoreCase(state)) {
				content = ResManager.loadKDString("对比失败！", "DataCompExecutionFormPlugin_2", "isc-iscb-platform-formplugin");
			} else if ("X".equalsIgnoreCase(state)) {
				content = ResManager.loadKDString("对比撤销！", "DataCompExecutionFormPlugin_3", "isc-iscb-platform-formplugin");
			} else if ("S".equalsIgnoreCase(state) || "P".equalsIgnoreCase(state) || "N".equalsIgnoreCase(state)) {
				if (D.l(source_count) == 0) {
					content = ResManager.loadKDString("源系统没有数据！", "DataCompExecutionFormPlugin_4", "isc-iscb-platform-formplugin");
				}
				if (D.l(tar_no_exist_count) > 0) {
					// Assigns rather than appends, so a missing-row message replaces the
					// no-source-data message.
					content = String.format(ResManager.loadKDString("目标单中缺失行数：%s行；", "DataCompExecutionFormPlugin_16", "isc-iscb-platform-formplugin"), tar_no_exist_count);
				}
				if (D.l(tar_no_syn_count) > 0) {
					content += String.format(ResManager.loadKDString("目标单中未更新行数：%s行；", "DataCompExecutionFormPlugin_17", "isc-iscb-platform-formplugin"), tar_no_syn_count);
				}
				if (D.l(tar_no_exist_count) == 0 && D.l(tar_no_syn_count) == 0) {
					content = ResManager.loadKDString("该对比策略下，源和目标数据一致！", "DataCompExecutionFormPlugin_8", "isc-iscb-platform-formplugin");
					this.getView().setVisible(false, "datasyn");
				}
			}
			String str = "";
			if (D.l(compensate_su) > 0) {
				str = String.format(ResManager.loadKDString("补偿成功：%s 行；", "DataCompExecutionFormPlugin_18", "isc-iscb-platform-formplugin"), compensate_su);
			}
			if (D.l(compensate_fa) > 0) {
				str += String.format(ResManager.loadKDString("补偿失败：%s 行；", "DataCompExecutionFormPlugin_19", "isc-iscb-platform-formplugin"), compensate_fa);
			}
			if (D.l(compensate_no) > 0) {
				str += String.format(ResManager.loadKDString("未执行补偿：%s 行，请及时同步。", "DataCompExecutionFormPlugin_20", "isc-iscb-platform-formplugin"), compensate_no);
			}
			content = content + str;
			this.getView().setVisible(true, "datasyn");
			// An empty conclusion becomes a single space instead of an empty value.
			if (StringUtil.isEmpty(content)) {
				this.getModel().setValue("conclusion", " ");
			} else {
				// Every message ends in one punctuation mark, so the last one is cut and replaced
				// by a full stop. "…2 行；" ends as "…2 行。"
				this.getModel().setValue("conclusion", content.substring(0, content.length() - 1) + "。");
			}
			this.getView().setStatus(OperationStatus.VIEW);
			this.getModel().updateCache();
		}

	}

	/**
	 * Returns the scalar count for one execution and compensation state, defaulting to 0. The
	 * execution id is bound as a VARCHAR parameter. Any failure is rethrown as IscBizException
	 * carrying the cause's message, and the ISCB connection is closed in every case.
	 */
	private Object getCount(Object executionId, String status) {

		List<Object> values = Collections.singletonList(executionId);
		List<Integer> types = Collections.singletonList(java.sql.Types.VARCHAR);
		String sql = "select count(1) from t_isc_data_comp_exe_det where fdata_comp_exe = ? and fcompensate_state = '" + status + "'";
		Connection cn = TX.getConnection("ISCB", true);
		Object totalCount=0;
		try {
			totalCount = DbUtil.executeScalar(cn, sql, values, types);
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("查询数据发生异常:%s", "DataCompExecutionFormPlugin_21", "isc-iscb-platform-formplugin"), e.getMessage()), e);
		} finally {
			DbUtil.close(cn);
		}
		return totalCount;
	}
}
