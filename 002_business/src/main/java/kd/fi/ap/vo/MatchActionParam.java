/*
 * Immutable bundle passed to match-screen actions: view, data model, raw event parameter and the
 * view-mode flag, all fixed at construction with no setters.
 */
package kd.fi.ap.vo;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;

/**
 * 发票匹配界面动作的参数：视图、模型、触发事件参数，是否查看模式
 */
public class MatchActionParam {
    private final IFormView view;
    private final AbstractFormDataModel model;
    /**
     * Typed as Object; the holder does no casting or checking, so each action must know what its
     * event supplies.
     */
    private final Object eventParam;
    private final boolean viewMode;

    public MatchActionParam(IFormView view, AbstractFormDataModel model, Object eventParam, boolean viewMode) {
        this.view = view;
        this.model = model;
        this.eventParam = eventParam;
        this.viewMode = viewMode;
    }

    public IFormView getView() {
        return view;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public Object getEventParam() {
        return eventParam;
    }

    public boolean isViewMode() {
        return viewMode;
    }
}
