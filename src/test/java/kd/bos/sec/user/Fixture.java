package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the stand-in's store the way the platform's data would stand: orgs, user types and users
 * with fixed small ids.
 */
public final class Fixture {

    private Fixture() {
    }

    public static void reset() {
        MemoryStore.clear();
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A stored object of the entity with these field values, given as name, value, name, value ... */
    public static DynamicObject object(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(obj);
    }

    public static DynamicObject org(long id, String number, Long parentId) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        org.set("id", id);
        org.set("number", number);
        org.set("name", number);
        org.set("enable", "1");
        org.set("parent", parentId);
        return save(org);
    }

    public static DynamicObject userType(long id, String number, String category) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
        type.set("id", id);
        type.set("number", number);
        type.set("name", number);
        type.set("category", category);
        type.set("enable", "1");
        type.set("isvisible", true);
        return save(type);
    }

    /** A new, unsaved user with the given types and one position row per department id. */
    public static DynamicObject newUser(String number, String name, String phone, long[] typeIds, long... dptIds) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", name);
        user.set("phone", phone);
        user.set("enable", "1");
        for (long typeId : typeIds) {
            user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataId", typeId);
        }
        for (long dptId : dptIds) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dptId);
        }
        return user;
    }

    /** A stored user with a fixed id. */
    public static DynamicObject user(long id, String number, String phone, long[] typeIds, long... dptIds) {
        DynamicObject user = newUser(number, number, phone, typeIds, dptIds);
        user.set("id", id);
        return save(user);
    }
}
