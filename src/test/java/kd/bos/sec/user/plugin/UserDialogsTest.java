/*
 * Drives four forms around bos_user through FormView: the parameter form's tip, the
 * validity-period dialog, the sort dialog and the mobile F7 list. child opens a dialog under a
 * bare bos_list page, and returned reads what the dialog handed that parent, keyed by the dialog's
 * form id. Users come from user(), stored in org 10 with a "Clerk" position, and are read back
 * with stored(). seed resets the store and the operation log before each test, and clear resets
 * the bill parameter, Yzj config, failure switch, directory and log.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.Fixture;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/** Jobs 5-8 of "Forms": bos_user's parameter form, the validity and sort dialogs, the mobile F7 list. */
class UserDialogsTest {

    /**
     * Staff type id, matching the type that seed registers.
     */
    private static final long[] STAFF = {1};

    @BeforeEach
    void seed() {
        Fixture.reset();
        Fixture.userType(1, "staff", "1");
        Fixture.org(10, "d10", null);
        LogServiceHelper.logs().clear();
    }

    @AfterEach
    void clear() {
        SystemParamServiceHelper.setBillParameter("bos_user", "enableusernamecheck", null);
        YzjConfigServiceHelper.setConfig(new YzjConfig());
        YzjServiceFactory.setFailure(null);
        YzjServiceFactory.directory().clear();
        LogServiceHelper.logs().clear();
    }

    /**
     * Opens a top-level form with one custom parameter; the tests pass nulls when they need none.
     */
    private static FormView open(String formId, String param, Object value) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam(param, value);
        return FormView.open(p);
    }

    /** Opens the dialog as a child of a bare list page, as the user list does. */
    private static FormView child(String formId, String param, Object value) {
        // The bare list page gives the dialog a parent page id, which returned needs to find where
        // the data went.
        FormView parent = open("bos_list", null, null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam(param, value);
        parent.showForm(p);
        // The dialog is the parent's first shown form, since child shows only one.
        return parent.getShownForms().get(0);
    }

    private static Object returned(FormView child) {
        // The parent is found by page id; get returns null when the dialog handed nothing back, as
        // the failed sort saves show.
        FormView parent = (FormView) child.getViewNoPlugin(child.getFormShowParameter().getParentPageId());
        return parent.getChildData().get(child.getFormShowParameter().getFormId());
    }

    private static DynamicObject stored(long id) {
        // Reads through BusinessDataServiceHelper with bos_user's type, taken from a new object,
        // so the check sees what the services load.
        return BusinessDataServiceHelper.load(new Object[] {id}, BusinessDataServiceHelper.newDynamicObject("bos_user").getDynamicObjectType())[0];
    }

    private static DynamicObject user(long id, Object sortNumber, String openId) {
        // The user is placed in org 10 with its first entry row's position set to "Clerk"; the
        // sort number and open id may be null.
        DynamicObject u = Fixture.newUser("u" + id, "u" + id, null, STAFF, 10);
        u.set("id", id);
        u.set("sortnumber", sortNumber);
        u.set("useropenid", openId);
        u.getDynamicObjectCollection("entryentity").get(0).set("position", "Clerk");
        return Fixture.save(u);
    }

    @Test
    void paramFormShowsTipWhenUsernameCheckIsOff() {
        // The tip's visibility follows the field in the model and also the stored bill parameter
        // when the form opens.
        SystemParamServiceHelper.setBillParameter("bos_user", "enableusernamecheck", true);
        FormView view = open("bos_user_param", null, null);
        assertFalse(view.getVisible("closeusernamechecktips"));
        view.getModel().setValue("enableusernamecheck", false);
        assertTrue(view.getVisible("closeusernamechecktips"));
        view.getModel().setValue("enableusernamecheck", true);
        assertFalse(view.getVisible("closeusernamechecktips"));

        SystemParamServiceHelper.setBillParameter("bos_user", "enableusernamecheck", false);
        assertTrue(open("bos_user_param", null, null).getVisible("closeusernamechecktips"));
    }

    @Test
    void periodDialogSavesEveryUserLogsAndReturns() {
        user(101, null, null);
        user(102, null, null);
        FormView view = child("bos_usergroup_userperiod", "userids", "101,102");
        // With two users selected the date field starts empty and is not preset.
        assertNull(view.getModel().getValue("useenddate"));
        // The chosen date is cut to the start of day, so the exact equality with the stored value
        // below holds.
        Date end = UserOperationUtils.getDateStartTime(Utils.getDate(30), 0);
        view.getModel().setValue("useenddate", end);
        assertTrue(view.click("btnok"));

        assertEquals(end, stored(101).getDate("useenddate"));
        assertEquals(end, stored(102).getDate("useenddate"));
        // One operation log per saved user, keyed by the user's number, in id order.
        List<String> keys = LogServiceHelper.logs().stream().map(l -> ((OpLogAppInfo) l).getKeyWord()).toList();
        assertEquals(List.of("u101", "u102"), keys);
        assertTrue(((OperationResult) returned(view)).isSuccess());
        assertTrue(view.isClosed());
    }

    @Test
    void periodDialogPresetsOneUsersDateBlocksBlankAndLogsOnlySaved() {
        Date stored = UserOperationUtils.getDateStartTime(Utils.getDate(5), 0);
        DynamicObject dated = user(101, null, null);
        dated.set("useenddate", stored);
        Fixture.save(dated);
        DynamicObject forbidden = user(102, null, null);
        forbidden.set("isforbidden", true);
        Fixture.save(forbidden);
        // With a single user the dialog opens with that user's stored end date.
        assertEquals(stored, child("bos_usergroup_userperiod", "userids", "101").getModel().getValue("useenddate"));
        FormView view = child("bos_usergroup_userperiod", "userids", "102");
        // User 102 has no end date, so the field is preset to Utils.getEndDate().
        assertEquals(Utils.getEndDate(), view.getModel().getValue("useenddate"));

        view.getModel().setValue("useenddate", null);
        // A blank date blocks OK with the UserPeriodSetFormPlugin_0 tip, and the dialog stays
        // open.
        assertFalse(view.click("btnok"));
        assertTrue(view.getTips().get(0).contains("UserPeriodSetFormPlugin_0"));
        assertFalse(view.isClosed());

        // a user the validator rejects is not saved and gets no log; the other one does
        view = child("bos_usergroup_userperiod", "userids", "101,102");
        view.getModel().setValue("useenddate", Utils.getDate(40));
        // The click still goes through, but user 102, who is forbidden, fails validation: the
        // returned result is not a success, its date stays null and only u101 is logged.
        assertTrue(view.click("btnok"));
        assertFalse(((OperationResult) returned(view)).isSuccess());
        assertNull(stored(102).getDate("useenddate"));
        assertEquals(1, LogServiceHelper.logs().size());
        assertEquals("u101", ((OpLogAppInfo) LogServiceHelper.logs().get(0)).getKeyWord());
    }

    @Test
    void sortDialogListsBySortNumberAndSavesEnteredNumbers() {
        user(101, 5, null);
        user(102, 1000000, null);
        user(103, 3, null);
        FormView view = child("bos_user_sort", "userIds", new Object[] {101L, 102L, 103L});
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Rows come sorted by sort number: 103 (3), 101 (5), then 102, whose 1000000 is shown as
        // an empty cell.
        assertEquals(List.of(103L, 101L, 102L), rows.stream().map(r -> r.getLong("user")).toList());
        assertEquals(Arrays.asList(3, 5, null), rows.stream().map(r -> r.get("sortnumber")).toList());

        // Row 0 is user 103 and row 1 is user 101; user 102 is not edited and keeps 1000000 in the
        // store.
        view.setValue("sortnumber", "7", 0);
        view.setValue("sortnumber", "9999999", 1);
        assertTrue(view.click("btnok"));
        assertEquals(7, stored(103).getInt("sortnumber"));
        assertEquals(9999999, stored(101).getInt("sortnumber"));
        assertEquals(1000000, stored(102).getInt("sortnumber"));
        // A good save hands the string "save" back to the parent.
        assertEquals("save", returned(view));
    }

    @Test
    void sortDialogRejectsOutOfRangeAndSyncsYzjWeightsFirst() {
        user(101, 5, "o101");
        YzjUserModel remote = new YzjUserModel();
        remote.setOpenId("o101");
        YzjServiceFactory.directory().put("o101", remote);
        // -1 and 10000000 are both refused with UserSortFormPlugin_0, nothing is returned, and the
        // stored 5 stays; 9999999 was accepted in the test above.
        for (String bad : new String[] {"-1", "10000000"}) {
            FormView view = child("bos_user_sort", "userIds", new Object[] {101L});
            view.setValue("sortnumber", bad, 0);
            assertFalse(view.click("btnok"));
            assertTrue(view.getTips().get(0).contains("UserSortFormPlugin_0"));
            assertNull(returned(view));
        }
        assertEquals(5, stored(101).getInt("sortnumber"));

        YzjConfig config = new YzjConfig();
        config.setEnable(true);
        YzjConfigServiceHelper.setConfig(config);
        // With Yzj on and failing, the save stops with the M00033 tip before the store changes, so
        // the remote is written first.
        YzjServiceFactory.setFailure("down");
        FormView view = child("bos_user_sort", "userIds", new Object[] {101L});
        view.setValue("sortnumber", "8", 0);
        assertFalse(view.click("btnok"));
        assertTrue(view.getTips().get(0).contains("M00033"));
        assertEquals(5, stored(101).getInt("sortnumber"));
        assertNull(returned(view));

        YzjServiceFactory.setFailure(null);
        // The same view is retried once the failure is cleared: the remote weights and the stored
        // sort number both become 8.
        assertTrue(view.click("btnok"));
        assertEquals(8, remote.getWeights());
        assertEquals(8, stored(101).getInt("sortnumber"));

        // With sortnumber on the ignore list, only the store takes 9 and the remote weights stay
        // 8.
        config.setUserToYzjIgnoreProperties(Set.of("sortnumber"));
        view = child("bos_user_sort", "userIds", new Object[] {101L});
        view.setValue("sortnumber", "9", 0);
        assertTrue(view.click("btnok"));
        assertEquals(8, remote.getWeights());
        assertEquals(9, stored(101).getInt("sortnumber"));
    }

    @Test
    void mobileF7ListWrapsEachPositionOnce() {
        user(101, null, null);
        // User 102's position already carries the wrapping text and is left as it is; user 103 is
        // made without a position and shows null.
        DynamicObject done = user(102, null, null);
        done.getDynamicObjectCollection("entryentity").get(0).set("position", "Clerk UserMobileF7ListPlugin_0");
        Fixture.save(done);
        Fixture.user(103, "u103", null, STAFF);
        FormView view = open("bos_user_mobf7", null, null);
        List<String> shown = view.listRows().stream().map(r -> r.getString("entryentity.position")).toList();
        // ids stand for the texts: the wrapping format id carries no placeholder, so the id alone is shown
        assertEquals(Arrays.asList("UserMobileF7ListPlugin_1", "Clerk UserMobileF7ListPlugin_0", null), shown);
    }
}
