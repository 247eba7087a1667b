package kd.isc.iscb.formplugin.guide;

import kd.bos.form.IFormView;

/**
 * Step hooks for the guide wizard; each receives the wizard's own view.
 */
public interface GuideTask {

    /**
     * 进入该向导步骤前 需要执行的操作
     *
     * @param view
     */
    void beforeInGuideTask(IFormView view);

    /**
     * 执行 当前任务
     *
     * @param view
     */
    void doAction(IFormView view);

    /**
     * 执行当前任务后 如果成功 需要执行的操作
     *
     * @param view
     */
    void afterDoAction(IFormView view);

}
