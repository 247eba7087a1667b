/*
 * Drives the connection-type guide wizard. It caches a list of task names, shows one wizard step
 * per task with a status, and sends toolbar operations to the current GuideTaskEnum task. On bind
 * it runs the select task's entry hook, caches the six task names, redraws the steps and sets the
 * progress bar. Clicking a step or running next_step moves to a task and repeats the same redraw
 * and progress update. The current task, its index and its child page all come from GuideUtil; the
 * plugin keeps no fields of its own.
 */
package kd.isc.iscb.formplugin.guide;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.guide.tasks.GuideTaskEnum;
import kd.isc.iscb.formplugin.guide.tasks.GuideUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.util.misc.StringUtil;

public class ConnTypeGuideFormPlugin extends AbstractFormPlugin implements WizardStepsListener, Const {

    /** 点击事件 */
    public void update(StepEvent e){
        // The event value is the clicked step's position and is used as an index into the task
        // list. valueOf throws IllegalArgumentException if the stored name is not a GuideTaskEnum
        // constant.
        int index = e.getValue();
        IFormView view = this.getView();
        String task = GuideUtil.getCurrentGuideTasks(view).get(index);
        GuideTaskEnum guideTaskEnum = GuideTaskEnum.valueOf(task);
        // The task's own page is opened first. The steps and the progress bar are redrawn
        // afterwards from GuideUtil's current index.
        guideTaskEnum.openMainPage(view, index);
        this.reSetTasksGuide();
        GuideUtil.refreshWizardByClick(this.getView(), WizardState.process);
        this.setProcessBar();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        GuideTaskEnum isSelectTask = GuideTaskEnum.is_select_task;
        // The first task's entry hook runs here, before initView caches the task list and before
        // the steps and progress bar are drawn.
        isSelectTask.beforeInGuideTask(view);
        initTaskGuide();
        initView();
        reSetTasksGuide();
        GuideUtil.refreshWizardByClick(this.getView(), WizardState.process);
        setProcessBar();
    }

    private void initView() {
        // The list is stored in the page cache as a JSON array string. Its order is the wizard's
        // step order, and each name must be a GuideTaskEnum constant so that update can resolve
        // it.
        GuideUtil.putPageCache(this.getView(), GUIDE_TASKS, JSON.toJSONString(Arrays.asList(
                "is_select_task", "is_create_login", "is_create_refresh", "is_create_link", "is_create_source", "complete")));
    }

    /** 初始化界面的任务 */
    public void initTaskGuide(){
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty("wizardap", "visualStyle", 1);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes update receive the wizard's step-click events.
        Wizard wizard = this.getControl(WIZARDAP);
        wizard.addWizardStepsListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        // Any failure from the operation handlers is caught and shown to the user, with the
        // cascaded message as both parts, instead of propagating.
        try {
            if (NEXT_STEP.equals(operateKey)) {
                doGuideOperate();
            }else if(CONVERT.equals(operateKey)){
                // The same-login flag is read from the child object before convert runs. It later
                // decides whether the test button is shown: test stays hidden when refresh uses
                // the same login.
                boolean isSame = GuideUtil.getCurrentChildObj(view).getBoolean(IS_REFRESH_SAME_LOGIN);
                GuideUtil.convert(view);
                // After conversion the convert and next buttons are replaced by save.
                view.setVisible(false, CONVERT, NEXT_STEP);
                view.setVisible(true, SAVE_OBJ);
                view.setVisible(!isSame, TEST);
            }else if(SAVE_OBJ.equals(operateKey)){
                GuideUtil.getCurrentTask(view).save(view);
            }else if(TEST.equals(operateKey)){
                testScript();
            }
        } catch (Throwable e) {
            FormOpener.showMessage(this, StringUtil.getCascadeMessage(e), StringUtil.getCascadeMessage(e));
        }
    }

    public void doGuideOperate(){
        IFormView view = this.getView();
        // The current task is fetched again after doAction and afterDoAction, because those calls
        // may change which task is current. The entry hook then runs on that task after the steps
        // are redrawn.
        GuideTaskEnum guideTask = GuideUtil.getCurrentTask(view);
        guideTask.doAction(view);
        guideTask.afterDoAction(view);
        GuideTaskEnum nextGuideTask = GuideUtil.getCurrentTask(view);
        this.reSetTasksGuide();
        GuideUtil.refreshWizardByClick(this.getView(), WizardState.process);
        nextGuideTask.beforeInGuideTask(view);
        setProcessBar();
    }

    public void testScript() {
        IFormView view = this.getView();
        // webapi 新逻辑 先判断是否保存后再运行
        if(GuideUtil.getCurrentTask(view) == GuideTaskEnum.is_create_webapi){
            // Web API tests need a saved record. An id of 0 or less means the child object has not
            // been stored yet, so only a tip is shown.
            if (GuideUtil.getCurrentChildObj(view).getLong("id") > 0) {
                GuideUtil.getCurrentChildView(view).invokeOperation("test");
                // 将子页面的变更同步到客户端
                view.sendFormAction(GuideUtil.getCurrentChildView(view));
            } else {
                view.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u540e\u518d\u6d4b\u8bd5\u3002", "ConnTypeGuideFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), 5000);
            }
        }else { // 普通逻辑
            GuideUtil.getCurrentChildView(view).invokeOperation("test");
            // The response entries are read after the test operation, so they hold that run's
            // result. An empty collection selects the second success message.
            DynamicObjectCollection web_resp_body = GuideUtil.getCurrentChildObj(view).getDynamicObjectCollection(WEB_RESP_BODY);
            if(web_resp_body.size() > 0){
                view.showSuccessNotification(ResManager.loadKDString("\u811a\u672c\u8fd0\u884c\u6210\u529f\uff0c\u6d4b\u8bd5\u7ed3\u679c\u5df2\u683c\u5f0f\u5316\u5230\u54cd\u5e94\u4f53\u5206\u5f55\u3002", "ConnTypeGuideFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), 5000);
            }else{
                view.showSuccessNotification(ResManager.loadKDString("\u811a\u672c\u8fd0\u884c\u6210\u529f\uff0c\u6d4b\u8bd5\u7ed3\u679c\u8fd4\u56de\u7684\u6570\u636e\u975eMap\u5bf9\u8c61\u3002", "ConnTypeGuideFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),5000);
            }
            // 将子页面的变更同步到客户端
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
            // The response entries are turned into an example parameter map, which is cached as
            // JSON under webRespBodyStr.
            WebRespBody webRespBody = new WebRespBody(web_resp_body);
            Map<String, Object> exampleParamMap = webRespBody.getExampleParamMap();
            GuideUtil.putPageCache(view, WEB_RESP_BODY_STR, JSON.toJSONString(exampleParamMap));
        }
    }

    public void setProcessBar(){
        this.getView().setVisible(true, PRO_GRESS_BAR);
        ProgressBar bar = this.getView().getControl(PRO_GRESS_BAR);
        List<String> guideTasks = GuideUtil.getCurrentGuideTasks(this.getView());
        // Progress counts the current step as done. With index 2 of six tasks, complete is 3 and
        // 3/6 is 0.50, giving 50 percent; the last step gives 100. An empty task list would make
        // divide throw ArithmeticException.
        BigDecimal total = new BigDecimal(guideTasks.size());
        BigDecimal complete = new BigDecimal(GuideUtil.getCurrentIndex(this.getView()) + 1);
        int percent = (int)(complete.divide(total, 2, RoundingMode.HALF_DOWN).doubleValue() * 100);
        bar.setPercent(percent);
    }

    private void reSetTasksGuide() {
        List<String> tasks = GuideUtil.getCurrentGuideTasks(this.getView());
        List<StepsOption> stepsOptionList = new ArrayList<>(tasks.size());
        int index = GuideUtil.getCurrentIndex(this.getView());
        // Steps before the current index are finished, the current one is in process and the rest
        // wait. With index 2 of six, steps 0 and 1 are finished, step 2 is in process and steps 3
        // to 5 wait.
        for (int i = 0; i < tasks.size(); i++) {
            StepsOption stepsOption = new StepsOption();
            // The title is looked up in guide_tasks by the task name and reused as the
            // description.
            LocaleString title = new LocaleString(GuideTaskEnum.guide_tasks.get(tasks.get(i)));
            stepsOption.setTitle(title);
            stepsOption.setDescription(title);
            if (i < index) {
                stepsOption.setStatus(WizardState.finish.name());
            } else if (i == index) {
                stepsOption.setStatus(WizardState.process.name());
            } else {
                stepsOption.setStatus(WizardState.wait.name());
            }
            stepsOptionList.add(stepsOption);
        }
        sendRequestToView(stepsOptionList);
    }

    private void sendRequestToView(List<StepsOption> stepsOptionList) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Only title and status are sent to the client; the description set in reSetTasksGuide is
        // not included.
        proxy.invokeControlMethod(WIZARDAP, "setWizardStepsOptions", new Object[]{
                stepsOptionList.stream().map(stepsOption -> {
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("title", stepsOption.getTitle());
                    if(stepsOption.getStatus() != null) {
                        map.put("status", stepsOption.getStatus());
                    }
                    return map;
                }).collect(Collectors.toList())});
    }
}
