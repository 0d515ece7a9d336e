// Stand-in for the absent platform: the data model behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Declares only some platform methods; the real interface also has, say, setItemValueByNumber.
 */
public interface IDataModel {

    Object getValue(String prop);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    int createNewEntryRow(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    void deleteEntryData(String entry);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
