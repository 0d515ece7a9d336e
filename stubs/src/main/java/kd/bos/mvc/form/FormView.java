// Stand-in for the absent platform: the view of an open form; runs the form's plug-ins and turns a person's actions into events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * A form is the entity of the same number in the metadata file; its "form" section names the plug-in classes,
 * the controls by kind (button, toolbar, basedata, mulbasedata, org, user, billlist, tree, other: a plain control; reference
 * fields get F7 controls by default) and optionally "billParameter": the entity whose bill parameters fill a new
 * page. A "mobilelist" section ({"entity", "select"}) makes the form list that entity's rows. A form that is not
 * in the file opens as a bare page without plug-ins.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_PAGE = new AtomicLong();

    protected final FormShowParameter parameter;
    protected final String pageId;
    protected final JSONObject meta;
    protected final FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> pluginNames;
    private int requestDepth;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> tips = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Map<String, Object> childData = new LinkedHashMap<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private OperationResult operationResult;
    private boolean closed;

    protected FormView(FormShowParameter parameter) {
        this(parameter, "form");
    }

    /** Internal: a view of a section of the form's metadata; any section but "form" has a model of its own "fields". */
    protected FormView(FormShowParameter parameter, String section) {
        this.parameter = parameter;
        this.pageId = parameter.getFormId() + "#" + NEXT_PAGE.incrementAndGet();
        this.meta = EntityMetadataCache.getRawMeta(parameter.getFormId());
        JSONObject form = meta == null || meta.getJSONObject(section) == null ? new JSONObject() : meta.getJSONObject(section);
        DynamicObjectType type;
        if (meta == null || !"form".equals(section)) {
            MainEntityType own = new MainEntityType(parameter.getFormId());
            own.addProperty(new FieldProp("id", "long", "fid", false, null));
            JSONObject fields = form.getJSONObject("fields") == null ? new JSONObject() : form.getJSONObject("fields");
            fields.forEach((name, kind) -> own.addProperty(new FieldProp(name, String.valueOf(kind), "f" + name, false, null)));
            type = own;
        } else {
            type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        }
        this.model = new FormModel(this, type);
        addF7Controls(type);
        JSONObject kinds = form.getJSONObject("controls");
        if (kinds != null) {
            kinds.forEach((key, kind) -> controls.put(key, control(key, String.valueOf(kind))));
        }
        this.pluginNames = form.getJSONArray("plugins") == null ? List.of() : form.getJSONArray("plugins").toJavaList(String.class);
    }

    /**
     * Internal: a request from outside the page (a person's action). As on the platform, the page's plug-ins live for
     * one request: they are created anew for it (setView, attach, registerListener) and what runs during it is part of it.
     */
    protected <T> T request(Supplier<T> work) {
        if (requestDepth == 0) {
            newPlugins();
        }
        requestDepth++;
        try {
            return work.get();
        } finally {
            requestDepth--;
        }
    }

    protected void request(Runnable work) {
        request(() -> {
            work.run();
            return null;
        });
    }

    private void newPlugins() {
        for (Control control : controls.values()) {
            control.clickListeners().clear();
            control.itemClickListeners().clear();
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).beforeF7SelectListeners().clear();
                ((BasedataEdit) control).afterF7SelectListeners().clear();
            }
        }
        plugins.clear();
        for (String name : pluginNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name, true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        }
        attach();
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
    }

    /** Internal: what a kind of view gives its new plug-ins before registerListener. */
    protected void attach() {
    }

    /** Opens a form: a new page, or the stored object when a BillShowParameter carries a pk. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        view.request(view::start);
        return view;
    }

    /** Registers the page and fires afterCreateNewData (or loads), beforeBindData, afterBindData. */
    protected void start() {
        PAGES.put(pageId, this);
        EventObject e = new EventObject(this);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = model.getDataEntity();
        if (pk != null) {
            DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[] {pk}, data.getDynamicObjectType());
            if (loaded.length == 0) {
                throw new IllegalArgumentException("no " + parameter.getFormId() + " with pk " + pk);
            }
            model.setDataEntity(loaded[0]);
        } else {
            String paramEntity = meta == null || meta.getJSONObject("form") == null ? null
                    : meta.getJSONObject("form").getString("billParameter");
            for (DynamicProperty p : paramEntity == null ? List.<DynamicProperty>of() : data.getDynamicObjectType().getProperties()) {
                Object v = SystemParamServiceHelper.getBillParameter(paramEntity, p.getName());
                if (v != null) {
                    data.set(p.getName(), v);
                }
            }
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private void addF7Controls(DynamicObjectType type) {
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                addF7Controls(p.getItemType());
            } else if ("basedata".equals(p.getKind()) || "mulbasedata".equals(p.getKind())) {
                controls.put(p.getName(), control(p.getName(), p.getKind()));
            }
        }
    }

    private static Control control(String key, String kind) {
        switch (kind) {
            case "button": return new Button(key);
            case "basedata": return new BasedataEdit(key);
            case "mulbasedata": return new MulBasedataEdit(key);
            case "org": return new OrgEdit(key);
            case "user": return new UserEdit(key);
            case "billlist": return new BillList(key);
            case "tree": return new TreeView(key);
            default: return new Control(key);
        }
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    void propertyChanged(PropertyChangedArgs args) {
        request(() -> fire(p -> p.propertyChanged(args)));
    }

    void afterAddRow(AfterAddRowEventArgs args) {
        request(() -> fire(p -> p.afterAddRow(args)));
    }

    // ---- a person's actions (internal, for the example and tests) ----

    /** Edits a field of an entry row as a person does: the row gets the focus, then the value is set. */
    public void setValue(String prop, Object value, int row) {
        request(() -> {
            String entry = model.entryOf(prop);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            model.setValue(prop, value, row);
        });
    }

    /** Clicks a control: beforeClick to its click listeners and, unless one cancels, click. False when cancelled. */
    public boolean click(String key) {
        return request(() -> {
            Control control = control(key);
            BeforeClickEvent before = new BeforeClickEvent(control);
            List<IFormPlugin> listeners = new ArrayList<>(control.clickListeners());
            listeners.forEach(l -> ((AbstractFormPlugin) l).beforeClick(before));
            if (before.isCancel()) {
                return false;
            }
            EventObject e = new EventObject(control);
            listeners.forEach(l -> ((AbstractFormPlugin) l).click(e));
            return true;
        });
    }

    /** Clicks a toolbar item: beforeItemClick and, unless cancelled, itemClick to the toolbars' item listeners. */
    public boolean itemClick(String itemKey) {
        return request(() -> {
            Set<IFormPlugin> listeners = new LinkedHashSet<>();
            controls.values().forEach(c -> listeners.addAll(c.itemClickListeners()));
            BeforeItemClickEvent before = new BeforeItemClickEvent(itemKey);
            listeners.forEach(l -> ((AbstractFormPlugin) l).beforeItemClick(before));
            if (before.isCancel()) {
                return false;
            }
            ItemClickEvent e = new ItemClickEvent(itemKey);
            listeners.forEach(l -> ((AbstractFormPlugin) l).itemClick(e));
            return true;
        });
    }

    /** Opens a field's F7 (row -1 for a header field): the list parameter its listeners filled, or null when cancelled. */
    public ListShowParameter beforeF7Select(String key, int row) {
        return request(() -> {
            DynamicProperty p = model.property(key);
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_listf7");
            list.setLookUp(true);
            list.setMultiSelect("mulbasedata".equals(p.getKind()));
            String entry = model.entryOf(key);
            DynamicObject owner = entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, row);
            Object original = owner == null ? null : owner.get(key);
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(p, list, original, row);
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) control(key)).beforeF7SelectListeners())) {
                l.beforeF7Select(event);
            }
            return event.isCancel() ? null : list;
        });
    }

    /** Picks rows in a field's F7: before-select, the value set (propertyChanged), then after-select. False when cancelled. */
    public boolean selectF7(String key, int row, Object... pks) {
        return request(() -> {
            if (beforeF7Select(key, row) == null) {
                return false;
            }
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : pks) {
                rows.add(new ListSelectedRow(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk));
            }
            boolean multi = "mulbasedata".equals(model.property(key).getKind());
            setValue(key, multi ? rows.getPrimaryKeyValues() : rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue(), row);
            BasedataEdit edit = (BasedataEdit) control(key);
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit, rows, new ArrayList<>(), row);
            new ArrayList<>(edit.afterF7SelectListeners()).forEach(l -> l.afterF7Select(after));
            return true;
        });
    }

    /** Sends a custom event of a control (as a control's front end does). */
    public void customEvent(String key, String eventName) {
        request(() -> {
            CustomEventArgs args = new CustomEventArgs(key, eventName);
            fire(p -> p.customEvent(args));
        });
    }

    /** Answers the open confirmation: the plug-ins get confirmCallBack with its callback id. */
    public void answerConfirm(MessageBoxResult result) {
        request(() -> {
            ConfirmCallBackListener listener = confirmListener;
            if (listener == null) {
                throw new IllegalStateException("no confirmation is open");
            }
            confirmListener = null;
            confirmMessage = null;
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(listener.getCallBackId(), result);
            fire(p -> p.confirmCallBack(event));
        });
    }

    /** The rows of a "mobilelist" form: the plug-ins' setFilter, the query, then packageData for each row. */
    public DynamicObjectCollection listRows() {
        return request(() -> {
            JSONObject list = meta == null ? null : meta.getJSONObject("mobilelist");
            if (list == null) {
                throw new IllegalStateException(parameter.getFormId() + " is not a list");
            }
            List<QFilter> filters = new ArrayList<>();
            SetFilterEvent setFilter = new SetFilterEvent(filters);
            List<AbstractMobListPlugin> listPlugins = new ArrayList<>();
            plugins.stream().filter(p -> p instanceof AbstractMobListPlugin).forEach(p -> listPlugins.add((AbstractMobListPlugin) p));
            listPlugins.forEach(p -> p.setFilter(setFilter));
            DynamicObjectCollection rows = QueryServiceHelper.query(list.getString("entity"), list.getString("select"),
                    filters.toArray(new QFilter[0]), list.getString("orderBy"));
            for (DynamicObject row : rows) {
                PackageDataEvent e = new PackageDataEvent(row);
                listPlugins.forEach(p -> p.packageData(e));
            }
            return rows;
        });
    }

    private Control control(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + parameter.getFormId());
        }
        return control;
    }

    // ---- what the view keeps (internal getters) ----

    public String getPageId() {
        return pageId;
    }

    public List<String> getTips() {
        return tips;
    }

    /** The message of the open confirmation, or null. */
    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** The child views opened through showForm, in order. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** What this view returned to its parent. */
    public Object getReturnData() {
        return returnData;
    }

    /** What a child returned or closed with, by its CloseCallBack action id (its form id when it had none). */
    public Map<String, Object> getChildData() {
        return childData;
    }

    /** null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** null when never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /** The result of the last operation run by invokeOperation (null when none ran). */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = msg;
        confirmListener = listener;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        FormView child = new FormView(parameter);
        shownForms.add(child);
        child.request(child::start);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        handToParent();
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /** beforeDoOperation (source Save/SaveAndNew for a save, else Donothing), the entity's operation unless cancelled, afterDoOperation. */
    @Override
    public void invokeOperation(String operationKey) {
        request(() -> {
            JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
            String opKey = "saveandnew".equalsIgnoreCase(operationKey) ? "save" : operationKey;
            JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
            boolean save = op != null && "save".equals(op.getString("type"));
            OperateOption option = OperateOption.create();
            EntityOperate source = !save ? new Donothing(operationKey, option)
                    : opKey.equals(operationKey) ? new Save(operationKey, option) : new SaveAndNew(opKey, option, operationKey);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
            fire(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                return;
            }
            OperationResult result = runOperation(opKey, op != null, save, option);
            operationResult = result == null ? operationResult : result;
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operationKey);
            fire(p -> p.afterDoOperation(after));
        });
    }

    /** Internal: runs a registered operation on the page's object (null when none ran). */
    protected OperationResult runOperation(String opKey, boolean registered, boolean save, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        return !registered ? null : OperationServiceHelper.executeOperate(opKey, data.getDynamicObjectType().getName(),
                new Object[] {save ? data : data.getPkValue()}, option);
    }

    /** beforeClosed, then the page is gone and its parent gets the returned data. */
    @Override
    public void close() {
        request(() -> {
            if (closed) {
                return;
            }
            BeforeClosedEvent e = new BeforeClosedEvent();
            fire(p -> p.beforeClosed(e));
            closed = true;
            PAGES.remove(pageId);
            handToParent();
        });
    }

    private void handToParent() {
        FormView parent = (FormView) getViewNoPlugin(parameter.getParentPageId());
        if (parent != null) {
            parent.childData.put(parameter.getCloseCallBack() == null ? parameter.getFormId()
                    : parameter.getCloseCallBack().getActionId(), returnData);
        }
    }

    private static class PageCache implements IPageCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
