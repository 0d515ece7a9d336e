// Stand-in for the absent platform: a property of an entity type (name, column alias, ordinal, display name).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {

    /** Internal kinds: the metadata types (text, long, int, decimal, boolean, date, multilang, basedata,
     *  mulbasedata, entry) plus "any" for the columns of flat query rows. */
    private final String name;
    private final String kind;
    private final String alias;
    private final boolean encrypt;
    private final LocaleString displayName;
    private final DynamicObjectType itemType;
    private int ordinal;
    private Object defaultValue;
    private boolean hasDefault;

    public DynamicProperty(String name, String kind, String alias, boolean encrypt, LocaleString displayName,
            DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.encrypt = encrypt;
        this.displayName = displayName;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Internal: whether the metadata gives a "default" (which may be null) that a new object starts with. */
    public boolean hasDefault() {
        return hasDefault;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.hasDefault = true;
        this.defaultValue = defaultValue;
    }

    /** Internal: the kind of value held (see above). */
    public String getKind() {
        return kind;
    }

    /** Internal: the row type of an entry or multi-select collection, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    protected String alias() {
        return alias;
    }

    protected boolean encrypt() {
        return encrypt;
    }

    /** The column alias, as the platform prints dirty properties. */
    @Override
    public String toString() {
        return alias;
    }
}
