/*
 * Opens the bos_user edit page in a FormView with an extra spy plug-in, then works it the way a
 * person would: typing names, picking F7 values, editing entry rows, saving through confirm
 * dialogs and firing custom events. Each test checks the model, the store, the tips or the shown
 * forms. seed builds orgs 10 and 20 with structures 110 and 120, user types 1, 3 and 6, default
 * name style 5, position 30 in department 10, and contact types 7 and 8. clear waits for the pools
 * and removes the cts app and menu metadata that the id-card event test sets.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.QueryServiceHelper;

/** The user page bos_user (UserEditPagePlugin, UserIdCardFillGenderAndBirthdayPlugin), acted on as a person would. */
class UserEditPagePluginTest {

    /** Records the save option's isFrom_bos_user_Page as the operation starts (after the page's plug-ins). */
    private String fromPage;

    @BeforeEach
    void seed() {
        Fixture.reset();
        Fixture.org(10, "A01", null);
        Fixture.org(20, "B02", null);
        Fixture.userType(1, "staff", "1");
        Fixture.userType(3, "temp", "1");
        Fixture.userType(6, "partner", "2");
        // Structures 110 and 120 belong to orgs 10 and 20; picking a department fills its
        // structure from these rows.
        Fixture.object("bos_org_structure", "id", 110L, "org", 10L);
        Fixture.object("bos_org_structure", "id", 120L, "org", 20L);
        Fixture.object("bos_namestyle", "id", 5L, "isdefault", true);
        Fixture.object("bos_position", "id", 30L, "dpt", 10L);
        Fixture.object("bos_contacttype", "id", 7L, "number", "mail");
        Fixture.object("bos_contacttype", "id", 8L, "number", "tel");
    }

    @AfterEach
    void clear() {
        BaseDataThreadPools.awaitIdle();
        // Setting the cts app and menu entries back to null keeps the tips order in
        // idCardEventOpensTheAppPageOrTips starting from a state with no app.
        AppMetadataCache.setAppInfo("cts", null);
        AppMetadataCache.setAppMenuInfo("cts", "1270339492749807616", null);
    }

    /**
     * Every page is bos_user; the anonymous FormView starts itself from its initializer, and its
     * attach override adds the spy to the plug-in list.
     */
    private FormView open(FormShowParameter p) {
        p.setFormId("bos_user");
        AbstractFormPlugin spy = new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                // "0" is the default when the option lacks the variable, so fromPage shows whether
                // the page set it to "1".
                fromPage = ((EntityOperate) args.getSource()).getOption().getVariableValue("isFrom_bos_user_Page", "0");
            }
        };
        return new FormView(p) {
            {
                request(this::start);
            }

            @Override
            protected void attach() {
                plugins.add(spy);
            }
        };
    }

    /**
     * The org id is passed as a string custom parameter; null opens the page with no org.
     */
    private FormView open(String orgId) {
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("orgId", orgId);
        return open(p);
    }

    private static long id(Object ref) {
        // Maps an empty reference to 0 so assertions can compare ids without a null check.
        return ref == null ? 0 : ((DynamicObject) ref).getLong("id");
    }

    private static DynamicObject row(IDataModel m, String entry, int row) {
        return m.getEntryRowEntity(entry, row);
    }

    @Test
    void newUserIsSeededFromTheCaller() {
        FormView view = open("10");
        IDataModel m = view.getModel();
        // Opening with orgId 10 seeds one entry row with department 10 and its structure 110, user
        // type "1", user types 1, and the default name style 5.
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals(10, id(row(m, "entryentity", 0).get("dpt")));
        assertEquals(110, id(row(m, "entryentity", 0).get("orgstructure")));
        assertEquals("1", m.getValue("usertype"));
        assertEquals(1, m.getDataEntity().getDynamicObjectCollection("usertypes").get(0).getLong("fbasedataid"));
        assertEquals(5, id(m.getValue("ns_namestyle")));
        // The seeding must not mark the page as changed.
        assertFalse(((FormModel) m).getDataChanged());
    }

    @Test
    void typingKeepsFieldsInStep() {
        FormView view = open((String) null);
        IDataModel m = view.getModel();
        // When the username is empty, the name's full pinyin is copied into it.
        m.setValue("name", "张三");
        assertEquals(List.of("zhangsan", "zs", "zhangsan"),
                List.of(m.getValue("fullpinyin"), m.getValue("simplepinyin"), m.getValue("username")));
        // Picking types 1 and 3 fills usertype with their ids joined by commas.
        view.selectF7("usertypes", -1, 1L, 3L);
        assertEquals("1,3", m.getValue("usertype"));
        m.createNewEntryRow("entryentity");
        m.createNewEntryRow("entryentity");
        // A second entry row starts part-time; unticking it makes row 0 part-time instead.
        assertTrue(row(m, "entryentity", 1).getBoolean("ispartjob"));
        view.setValue("ispartjob", false, 1);
        assertTrue(row(m, "entryentity", 0).getBoolean("ispartjob"));
        // Post 30 belongs to department 10, so moving row 1 to department 20 clears the post.
        view.setValue("post", 30L, 1);
        view.setValue("dpt", 20L, 1);
        assertNull(row(m, "entryentity", 1).get("post"));
        // Contact rows get types 7, 7 and 8.
        for (long type : new long[] {7, 7, 8}) {
            view.setValue("contacttype", type, m.createNewEntryRow("contactentity"));
        }
        // Ticking the default on rows 0, 2, then 1 leaves false, true, true: row 1 takes the
        // default from row 0, which has the same type 7, while row 2 of type 8 keeps its own.
        view.setValue("isdefault", true, 0);
        view.setValue("isdefault", true, 2);
        view.setValue("isdefault", true, 1);
        assertEquals(List.of(false, true, true), m.getEntryEntity("contactentity").stream().map(r -> r.getBoolean("isdefault")).toList());
        // Switching to partner type 6 alone empties both the job and contact entries.
        view.selectF7("usertypes", -1, 6L);
        assertEquals("6", m.getValue("usertype"));
        assertEquals(0, m.getEntryRowCount("entryentity") + m.getEntryRowCount("contactentity"));
    }

    @Test
    void savingANewUserWithoutPhoneOrEmailAsksFirst() {
        FormView view = open("10");
        IDataModel m = view.getModel();
        m.setValue("number", "u1");
        m.setValue("name", "张三");
        view.setValue("position", "clerk", 0);
        // With no phone or email a new user's save first asks BosSecUser_9; Cancel saves nothing,
        // and a repeat save answered Yes goes through.
        view.invokeOperation("save");
        assertTrue(view.getConfirmMessage().contains("BosSecUser_9"));
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(0, QueryServiceHelper.query("bos_user", "id", null, null).size());
        view.invokeOperation("save");
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getOperationResult().isSuccess());
        // The page's plug-ins mark the save option with "1" before the operation starts.
        assertEquals("1", fromPage);
        assertEquals("zhangsan", MemoryStore.find("bos_user", m.getDataEntity().getPkValue()).getString("username"));
    }

    @Test
    void closingClearsTheParentsAdminChargeCache() {
        FormShowParameter list = new FormShowParameter();
        list.setFormId("bos_userlist");
        FormView parent = FormView.open(list);
        // The child bos_user page, when it closes, removes this key from its parent's page cache.
        parent.getPageCache().put("cache_admin_charge_user", "[10]");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_user");
        parent.showForm(p);
        parent.getShownForms().get(0).close();
        assertNull(parent.getPageCache().get("cache_admin_charge_user"));
    }

    @Test
    void idCardFillsGenderAndBirthday() {
        FormView view = open((String) null);
        IDataModel m = view.getModel();
        // The id card sets gender "2" and a birthday in 1949.
        m.setValue("idcard", "11010519491231002X");
        assertEquals("2", m.getValue("gender"));
        Object birthday = m.getValue("birthday");
        assertTrue(String.valueOf(birthday).contains("1949"), String.valueOf(birthday));
        // Neither the second number nor clearing the field changes the gender or birthday set
        // before.
        m.setValue("idcard", "110105194912310021");
        m.setValue("idcard", "");
        assertEquals("2", m.getValue("gender"));
        assertEquals(birthday, m.getValue("birthday"));
    }

    @Test
    void f7sGetTheirFilters() {
        FormView view = open("10");
        view.getModel().createNewEntryRow("entryentity");
        // The department F7 gets isOrgBaseAdmin true, and the user-type F7 allows a single pick.
        assertEquals(true, view.beforeF7Select("dpt", 0).getCustomParam("isOrgBaseAdmin"));
        assertFalse(view.beforeF7Select("usertypes", -1).isMultiSelect());
        // Row 1 has no department, so its post F7 does not open and the UserEditPagePlugin_1 tip
        // is shown.
        assertNull(view.beforeF7Select("post", 1));
        assertEquals(List.of("UserEditPagePlugin_1"), view.getTips());
        // Row 0's post F7 is filtered to dpt = 10, the row's department.
        QFilter post = view.beforeF7Select("post", 0).getListFilterParameter().getQFilters().get(0);
        assertEquals(List.of("dpt", "=", 10L), List.of(post.getProperty(), post.getCP(), post.getValue()));
        Fixture.user(40, "boss", "13800000000", new long[] {1}, 10);
        view.setValue("superior", 40L, 0);
        // The superior F7 is single-select and preselects the superior already on the row, here
        // user 40.
        ListShowParameter superior = view.beforeF7Select("superior", 0);
        assertFalse(superior.isMultiSelect());
        assertEquals(List.of(40L), List.of(superior.getSelectedRows()));
    }

    @Test
    void pickingDepartmentsFillsStructuresAndPartTime() {
        FormView view = open("10");
        IDataModel m = view.getModel();
        m.createNewEntryRow("entryentity");
        // Row 1 is made the main row so the department pick below can be seen to turn it back to
        // part-time.
        row(m, "entryentity", 1).set("ispartjob", false);
        view.selectF7("dpt", 1, 20L);
        // Department 20 brings its structure 120; row 1 becomes part-time and row 0 stays main.
        assertEquals(120, id(row(m, "entryentity", 1).get("orgstructure")));
        assertTrue(row(m, "entryentity", 1).getBoolean("ispartjob"));
        assertFalse(row(m, "entryentity", 0).getBoolean("ispartjob"));
        // The entry is listed among the updated keys so the page redraws it.
        assertTrue(view.getUpdatedKeys().contains("entryentity"));
        // Clearing the department also clears the structure.
        view.selectF7("dpt", 1);
        assertNull(row(m, "entryentity", 1).get("orgstructure"));
    }

    @Test
    void namesAndPartTimeRules() {
        FormView view = open("10");
        IDataModel m = view.getModel();
        // A username typed by hand is kept when the name changes.
        m.setValue("username", "zs01");
        m.setValue("name", "张三");
        assertEquals("zs01", m.getValue("username"));
        // Clearing the name empties both pinyin fields but leaves the username.
        m.setValue("name", null);
        assertEquals(List.of("", "", "zs01"), List.of(m.getValue("fullpinyin"), m.getValue("simplepinyin"), m.getValue("username")));
        // a stored user holds the pinyin: a new one gets the next free username
        DynamicObject lisi = Fixture.newUser("lisi", "lisi", null, new long[] {1});
        lisi.set("id", 41L);
        lisi.set("username", "lisi");
        Fixture.save(lisi);
        m.setValue("username", "");
        m.setValue("name", "李四");
        // The stored user 41 already holds "lisi", so the new name gets "lisi1".
        assertEquals("lisi1", m.getValue("username"));
        // one row: unticking part-time changes nothing else; all rows part-time: a new row stays main
        view.setValue("ispartjob", false, 0);
        view.setValue("ispartjob", true, 0);
        m.createNewEntryRow("entryentity");
        // After the single row is ticked part-time again, a new row starts as the main row.
        assertFalse(row(m, "entryentity", 1).getBoolean("ispartjob"));
    }

    @Test
    void loadingAStoredUser() {
        // User 50 is partner and staff, 51 partner only, 52 staff with a phone not starting with
        // 1, and 53 disabled with an empty phone.
        Fixture.user(50, "u50", "13800000000", new long[] {6, 1}, 10);
        Fixture.user(51, "u51", "+86-13800000001", new long[] {6}, 10);
        Fixture.user(52, "u52", "23800000002", new long[] {1}, 10);
        DynamicObject off = Fixture.user(53, "u53", "", new long[] {1}, 10);
        off.set("enable", "0");
        Fixture.save(off);
        List<Object> phones = new ArrayList<>(), editable = new ArrayList<>();
        for (long pk = 50; pk <= 53; pk++) {
            BillShowParameter p = new BillShowParameter();
            p.setPkId(pk);
            FormView view = open(p);
            phones.add(view.getModel().getValue("phone"));
            editable.add(view.getModel().getValue("editable"));
            // Loading a stored user must not mark the page as changed.
            assertFalse(((FormModel) view.getModel()).getDataChanged());
        }
        // Only the phone 13800000000 gets the "+86-" prefix; the prefixed one, the one starting
        // with 2 and the empty one are shown unchanged.
        assertEquals(List.of("+86-13800000000", "+86-13800000001", "23800000002", ""), phones);
        // User 51, partner only, and the disabled user 53 open as not editable; 50 and 52 are
        // editable.
        assertEquals(List.of(true, false, true, false), editable);
    }

    @Test
    void saveAsksOnlyForNewUsersWithoutPhoneAndEmail() {
        FormView view = open("10");
        IDataModel m = view.getModel();
        m.setValue("number", "u2");
        m.setValue("name", "王五");
        m.setValue("email", "w@x.cn");
        view.setValue("position", "clerk", 0);
        // With an email the save goes through with no question.
        view.invokeOperation("save");
        assertNull(view.getConfirmMessage());
        assertTrue(view.getOperationResult().isSuccess());
        // stored now: saving again with no email does not ask
        m.setValue("email", "");
        // Once stored, saving with the email cleared does not ask, and the stored email becomes
        // "".
        view.invokeOperation("save");
        assertNull(view.getConfirmMessage());
        assertEquals("", MemoryStore.find("bos_user", m.getDataEntity().getPkValue()).getString("email"));
        // a new user's position row without text is rejected by the save validator after OK
        FormView blank = open("10");
        blank.getModel().setValue("number", "u3");
        blank.getModel().setValue("name", "赵六");
        // The position is never filled, so after Yes the save fails with M00021.
        blank.invokeOperation("save");
        blank.answerConfirm(MessageBoxResult.Yes);
        assertFalse(blank.getOperationResult().isSuccess());
        assertTrue(blank.getOperationResult().getAllErrorInfo().get(0).getMessage().contains("M00021"));
        // the OK flag is used once: the next save asks again
        blank.invokeOperation("save");
        assertTrue(blank.getConfirmMessage().contains("BosSecUser_9"));
    }

    @Test
    void idCardEventOpensTheAppPageOrTips() {
        FormView view = open("10");
        // With no cts app the event tips UserEditPagePlugin_2; with the app but an empty home form
        // it tips _3; with the menu entry added it still tips _4 while the home form is empty.
        view.customEvent("idcard", "cts_personal_identity");
        AppMetadataCache.setAppInfo("cts", new AppInfo("cts", new LocaleString("CTS"), ""));
        view.customEvent("idcard", "cts_personal_identity");
        AppMetadataCache.setAppMenuInfo("cts", "1270339492749807616", new AppMenuInfo("cts_identity", new LocaleString("ID"), "1", ""));
        view.customEvent("idcard", "cts_personal_identity");
        assertEquals(List.of("UserEditPagePlugin_2", "UserEditPagePlugin_3", "UserEditPagePlugin_4"), view.getTips());
        // Once the app has the home form cts_home, an event other than cts_personal_identity shows
        // nothing.
        AppMetadataCache.setAppInfo("cts", new AppInfo("cts", new LocaleString("CTS"), "cts_home"));
        view.customEvent("idcard", "other");
        assertTrue(view.getShownForms().isEmpty());
        // The identity event opens cts_home with formnumber set to the menu's form id
        // cts_identity.
        view.customEvent("idcard", "cts_personal_identity");
        FormShowParameter shown = view.getShownForms().get(0).getFormShowParameter();
        assertEquals(List.of("cts_home", "cts_identity"), List.of(shown.getFormId(), shown.getCustomParam("formnumber")));
    }
}
