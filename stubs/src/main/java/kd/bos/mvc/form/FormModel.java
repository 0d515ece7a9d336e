// Stand-in for the absent platform: the data model of an open form, over one object of the form's entity.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** Header fields by name; an entry field is found in its entry and, without a row, read at the entry's current row. */
public class FormModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.data = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** Internal: the entry that holds a field, or null for a header field. */
    String entryOf(String prop) {
        DynamicObjectType type = data.getDynamicObjectType();
        if (type.getProperty(prop) == null) {
            for (DynamicProperty p : type.getProperties()) {
                if ("entry".equals(p.getKind()) && p.getItemType().getProperty(prop) != null) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** Internal: the property of a header or entry field. */
    DynamicProperty property(String prop) {
        String entry = entryOf(prop);
        DynamicObjectType type = data.getDynamicObjectType();
        DynamicProperty p = entry == null ? type.getProperty(prop) : type.getProperty(entry).getItemType().getProperty(prop);
        if (p == null) {
            throw new IllegalArgumentException("no field " + prop + " in " + type.getName());
        }
        return p;
    }

    @Override
    public Object getValue(String prop) {
        String entry = entryOf(prop);
        return entry == null ? shown(data, prop) : shown(getEntryRowEntity(entry, getEntryCurrentRowIndex(entry)), prop);
    }

    /** As the platform's fields show them: a blank text is "", a blank multi-language text null. */
    private static Object shown(DynamicObject owner, String prop) {
        if (owner == null) {
            return null;
        }
        Object v = owner.get(prop);
        DynamicProperty p = owner.getDynamicObjectType().getProperty(prop);
        if (p != null && v == null && "text".equals(p.getKind())) {
            return "";
        }
        return v instanceof LocaleString && ((LocaleString) v).getLocaleValue() == null ? null : v;
    }

    @Override
    public void setValue(String prop, Object value) {
        String entry = entryOf(prop);
        setValue(prop, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String prop, Object value, int rowIndex) {
        String entry = entryOf(prop);
        if (entry == null) {
            change(data, prop, value, rowIndex);
        } else {
            change(getEntryEntity(entry).get(rowIndex), prop, value, rowIndex);
        }
    }

    /** Sets the value (ids of references resolve on read; Object[] ids fill multi-select rows) and fires propertyChanged. */
    private void change(DynamicObject owner, String prop, Object value, int row) {
        DynamicProperty p = owner.getDynamicObjectType().getProperty(prop);
        if (p == null) {
            throw new IllegalArgumentException("no field " + prop + " in " + owner.getDynamicObjectType().getName());
        }
        Object old = owner.get(prop);
        owner.set(prop, value instanceof Object[] && "mulbasedata".equals(p.getKind()) ? Arrays.asList((Object[]) value) : value);
        Object now = owner.get(prop);
        dataChanged = true;
        if (initDepth == 0 && (now instanceof DynamicObjectCollection || !Objects.equals(key(old), key(now)))) {
            view.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, old, now)}));
        }
    }

    private static Object key(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            rows.addNew().set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (count > 0) {
            currentRows.put(entry, indexes[count - 1]);
            dataChanged = true;
            if (initDepth == 0) {
                view.afterAddRow(new AfterAddRowEventArgs(data.getDynamicObjectType().getProperty(entry), added));
            }
        }
        return indexes;
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The focused row: the last added or the last one a person edited (0 when none was, -1 when empty). */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        Integer row = currentRows.get(entry);
        return size == 0 ? -1 : row == null ? 0 : Math.min(row, size - 1);
    }

    void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        dataChanged = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Internal: whether the data changed since it was created, loaded or last marked unchanged. */
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
