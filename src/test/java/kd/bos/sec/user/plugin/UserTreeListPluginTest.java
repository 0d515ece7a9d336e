/*
 * Drives bos_user's list with its org tree the way a person would, by opening it, expanding and
 * clicking nodes, searching, clicking rows and pressing toolbar items. It then checks the tree
 * shape, the focused node, the listed user ids and the forms shown. seed builds org 10 with
 * children 11 and 12 and grandchild 111. It also adds user types 1, 5 and an invisible 6, and five
 * users: 101 in 11, 102 in 111, 103 with no department, 104 of type 5 with an empty position row,
 * and 105 in 12. The current user, app parameters and the dingding directory setup are global
 * state that tests change, so clear resets each after every test. The helpers open a list with
 * custom parameters and read back rows, tree nodes, focus and the last form shown.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thirdapp.ThirdAppDirectoryService;

/** Jobs 1-5 of "The user list with its org tree": bos_user's list opened and used as a person does. */
class UserTreeListPluginTest {

    /**
     * Type ids given to staff users; type 1 is seeded as "staff" with category "1".
     */
    private static final long[] STAFF = {1};
    /**
     * Parameter keys tests may set; clear nulls each so a value does not leak into the next test.
     */
    private static final String[] PARAMS = {"syncmode", "isenableding", "dingdingappkey", "dingdingappsecret"};

    @BeforeEach
    void seed() {
        Fixture.reset();
        // Tests act as user 1 unless they switch; toolbarOpensTheHelperForms later acts as 101.
        RequestContext.get().setCurrUserId(1);
        Fixture.org(10, "root", null);
        Fixture.org(11, "d11", 10L);
        Fixture.org(12, "d12", 10L);
        Fixture.org(111, "d111", 11L);
        Fixture.userType(1, "staff", "1");
        Fixture.userType(5, "ext", "2");
        // Type 6 shares category "2" with type 5 but is saved invisible; no test tree ever shows
        // an externalUserType6 node.
        DynamicObject hidden = Fixture.userType(6, "hidden", "2");
        hidden.set("isvisible", false);
        Fixture.save(hidden);
        Fixture.user(101, "u101", "13800000101", STAFF, 11);
        Fixture.user(102, "u102", "13800000102", STAFF, 111);
        // No department ids are given, so this user shows up under the "noOrg" node.
        Fixture.user(103, "u103", null, STAFF);
        noDpt(104, 5);
        Fixture.user(105, "u105", "13800000105", STAFF, 12);
    }

    @AfterEach
    void clear() {
        RequestContext.get().setCurrUserId(0);
        for (String key : PARAMS) {
            BaseAppParameterServiceHelper.setParameter(key, null);
        }
        ThirdAppDirectoryService.configure("dingding", null, null);
    }

    /** A user of these types with one position row without department. */
    private static void noDpt(long id, long... types) {
        // usertype is stored as comma-joined ids, so types {1, 5} become "1,5".
        DynamicObject u = Fixture.newUser("u" + id, "u" + id, null, types);
        u.set("id", id);
        u.set("usertype", Arrays.stream(types).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        // One blank position row gives the user an entry id that clickRow can look up, while
        // leaving the department empty.
        u.getDynamicObjectCollection("entryentity").addNew();
        Fixture.save(u);
    }

    private static ListShowParameter param(Object... custom) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_user");
        // custom is read as key,value pairs, e.g. ("initRootOrgId", "11") sets one parameter; an
        // odd count throws ArrayIndexOutOfBoundsException at custom[i + 1].
        for (int i = 0; i < custom.length; i += 2) {
            p.setCustomParam((String) custom[i], custom[i + 1]);
        }
        return p;
    }

    private static ListView open(Object... custom) {
        return ListView.open(param(custom));
    }

    private static Set<Long> users(ListView v) {
        // A sorted set, so a user listed on several rows counts once and row order does not affect
        // comparisons.
        return v.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static TreeNode root(ListView v) {
        return v.getTreeListView().getTreeModel().getRoot();
    }

    private static List<String> children(ListView v, String nodeId) {
        return OrgTreeUtils.getNode(root(v), nodeId).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static String focus(ListView v) {
        return v.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
    }

    private static FormShowParameter lastShown(ListView v) {
        // The most recently shown form from this view.
        return v.getShownForms().get(v.getShownForms().size() - 1).getFormShowParameter();
    }

    private static void clickRow(ListView v, long userId) {
        // The list row is identified by user id plus position-row id, so the first entry id is
        // fetched for the user.
        v.clickRow(userId, QueryServiceHelper.queryOne("bos_user", "entryentity.id",
                new QFilter[] {new QFilter("id", "=", userId)}).getLong("entryentity.id"));
    }

    @Test
    void openingBuildsTheTreeAndTheToolbar() {
        BaseAppParameterServiceHelper.setParameter("syncmode", "2");
        BaseAppParameterServiceHelper.setParameter("isenableding", "true");
        // isIncludeAllSub roots and focuses the tree at 10 and ticks include-children, so all five
        // users are listed; department children come before the noOrg and externalUserType nodes.
        ListView v = open("isIncludeAllSub", "true");
        assertEquals("10", root(v).getId());
        assertEquals(List.of("11", "12", "noOrg", "externalUserType"), children(v, "10"));
        assertEquals("10", focus(v));
        assertEquals(Boolean.FALSE, v.getVisible("showallorg"));
        assertEquals(Boolean.TRUE, v.getModel().getValue("chkincludechild"));
        assertEquals(Set.of(101L, 102L, 103L, 104L, 105L), users(v));
        // For syncmode 2 with dingding enabled, bar_share keeps its default visibility but is
        // disabled, bar_synding is left untouched, and the other two sync buttons are hidden.
        assertNull(v.getVisible("bar_share"));
        assertEquals(Boolean.FALSE, v.getEnable("bar_share"));
        assertNull(v.getVisible("bar_synding"));
        assertEquals(Boolean.FALSE, v.getVisible("bar_synwxqyh"));
        assertEquals(Boolean.FALSE, v.getVisible("bar_synwelink"));

        // initRootOrgId roots the view at 11, shows the showallorg switch and starts with
        // include-children off.
        ListView narrowed = open("initRootOrgId", "11");
        assertEquals(List.of("111", "noOrg", "externalUserType"), children(narrowed, "11"));
        assertEquals(Boolean.TRUE, narrowed.getVisible("showallorg"));
        assertEquals(Boolean.FALSE, narrowed.getModel().getValue("chkincludechild"));

        // The external-only view lists type 5 under the type node; invisible type 6 has no node.
        ListView external = open("isOnlyShowExternalUser", true);
        assertEquals(List.of("externalUserType5"), children(external, "externalUserType"));
    }

    @Test
    void clickingNodesListsTheirUsers() {
        ListView v = open();
        // Without isIncludeAllSub the list starts empty until a node is clicked.
        assertEquals(Set.of(), users(v));
        v.expandNode("11");
        assertEquals(List.of("111"), children(v, "11"));
        v.clickNode("11");
        assertEquals(Set.of(101L), users(v));
        // filterSearch drops the node restriction and lists every user.
        v.filterSearch();
        assertEquals(Set.of(101L, 102L, 103L, 104L, 105L), users(v));
        v.clickNode("12");
        assertEquals(Set.of(105L), users(v));
        v.clickNode("11");
        // Including children of 11 adds 102 from 111.
        v.getModel().setValue("chkincludechild", true);
        assertEquals(Set.of(101L, 102L), users(v));
        v.clickNode("noOrg");
        assertEquals(Set.of(103L), users(v));
        v.expandNode("externalUserType");
        v.clickNode("externalUserType5");
        assertEquals(Set.of(104L), users(v));
        // An org added after opening appears only once its parent is refreshed, placed after 12
        // and before the two extra nodes.
        Fixture.org(13, "d13", 10L);
        v.refreshNode("10");
        assertEquals(List.of("11", "12", "13", "noOrg", "externalUserType"), children(v, "10"));

        ListView narrowed = open("initRootOrgId", "11");
        narrowed.filterSearch();
        // Rooted at 11, filterSearch lists 101 and 102 from that subtree plus 103 and 104 from the
        // extra nodes, but not 105 in 12.
        assertEquals(Set.of(101L, 102L, 103L, 104L), users(narrowed));
        narrowed.clickNode("111");
        assertEquals(Set.of(102L), users(narrowed));
        narrowed.getModel().setValue("chkincludechild", true);
        // showallorg re-roots the tree at 10, and with children included all five users are
        // listed.
        narrowed.getModel().setValue("showallorg", true);
        assertEquals("10", root(narrowed).getId());
        assertEquals(Set.of(101L, 102L, 103L, 104L, 105L), users(narrowed));
    }

    @Test
    void searchAndRowClicksFocusTheirNodes() {
        ListView v = open();
        // Searching an org name focuses that org and lists its users.
        v.search("d111");
        assertEquals("111", focus(v));
        assertEquals(Set.of(102L), users(v));
        clickRow(v, 101);
        assertEquals("11", focus(v));
        // 104 has no department, so its type 5 node takes the focus.
        clickRow(v, 104);
        assertEquals("externalUserType5", focus(v));
    }

    @Test
    void toolbarOpensTheHelperForms() {
        ListView v = open();
        v.clickNode("11");
        clickRow(v, 101);
        // The director form receives the focused org id as text and the clicked user's id as a
        // Long.
        assertTrue(v.itemClick("bar_director"));
        assertEquals("bos_user_director", lastShown(v).getFormId());
        assertEquals("11", lastShown(v).getCustomParam("org"));
        assertEquals(101L, lastShown(v).getCustomParam("user"));

        v.selectRows(101L, 102L);
        v.itemClick("bar_sort");
        assertEquals("bos_user_sort", lastShown(v).getFormId());
        // Selected user ids are passed as an Object array in selection order.
        assertArrayEquals(new Object[] {101L, 102L}, (Object[]) lastShown(v).getCustomParam("userIds"));

        // With no selection, bar_share shows a tip keyed M00056; once 101 has a useropenid,
        // selecting it opens bos_yzj_chat, although itemClick still returns false.
        v.selectRows();
        assertFalse(v.itemClick("bar_share"));
        assertTrue(v.getTips().get(0).contains("M00056"));
        DynamicObject u = Fixture.newUser("u101", "u101", "13800000101", STAFF, 11);
        u.set("id", 101L);
        u.set("useropenid", "open101");
        Fixture.save(u);
        v.selectRows(101L);
        assertFalse(v.itemClick("bar_share"));
        assertEquals("bos_yzj_chat", lastShown(v).getFormId());

        RequestContext.get().setCurrUserId(101); // in charge of 11 and 111 only
        // Even for a user in charge of only 11 and 111, the f7Style 0 lookup stays rooted at 10.
        ListView lookup = ListView.open(lookup(0));
        assertEquals("10", root(lookup).getId());
        lookup.itemClick("bar_new");
        // bar_new passes an empty orgId before any node is clicked and "11" after, and the new
        // form (second shown) has its dpt preset to org 11.
        assertEquals("", lastShown(lookup).getCustomParam("orgId"));
        lookup.clickNode("11");
        lookup.itemClick("bar_new");
        assertEquals("11", lastShown(lookup).getCustomParam("orgId"));
        DynamicObject dpt = (DynamicObject) lookup.getShownForms().get(1).getModel().getValue("dpt");
        assertEquals(11L, dpt.getLong("id"));
    }

    /**
     * Builds a lookup of bos_user with the given f7 style and extra list filters.
     */
    private static ListShowParameter lookup(int f7Style, QFilter... filters) {
        ListShowParameter p = param();
        p.setLookUp(true);
        p.setF7Style(f7Style);
        p.getListFilterParameter().getQFilters().addAll(List.of(filters));
        return p;
    }

    @Test
    void syncOperationsCheckTheAppThenPushTheUsers() {
        BaseAppParameterServiceHelper.setParameter("dingdingappkey", "k");
        BaseAppParameterServiceHelper.setParameter("dingdingappsecret", "s");
        ThirdAppDirectoryService.configure("dingding", "k", "s");
        ListView v = open();
        // With key and secret matching the directory setup, dingding sync opens
        // bos_user_syn_third_app and pushes only users with departments: u101, u102 and u105.
        assertTrue(v.itemClick("bar_synding"));
        // The push runs on a background pool; waiting for it makes the later asserts see its
        // results.
        BaseDataThreadPools.awaitIdle();
        assertEquals("bos_user_syn_third_app", lastShown(v).getFormId());
        assertEquals("BosSecUser_5", lastShown(v).getCaption());
        assertEquals(Set.of("u101", "u102", "u105"), ThirdAppDirectoryService.getUsers("dingding").keySet());
        assertEquals(List.of("SynThirdAppTask_1 3 2"), v.getTips());

        // wxqyh has no setup, so no new form opens (still one shown), a UserOperationUtils_1 tip
        // names the app and its directory stays empty.
        v.itemClick("bar_synwxqyh");
        BaseDataThreadPools.awaitIdle();
        assertEquals(1, v.getShownForms().size());
        assertEquals("UserOperationUtils_1 wxqyh", v.getTips().get(1));
        assertTrue(ThirdAppDirectoryService.getUsers("wxqyh").isEmpty());
    }
    @Test
    void lookupsNarrowTheTreeAndTypeNodesFilterByCategory() {
        // f7Style 3 with a number filter roots the tree at u101's department 11 and drops 111; a
        // search for d12, outside that root, leaves the focus at 11.
        ListView controlled = ListView.open(lookup(3, new QFilter("number", "in", List.of("u101"))));
        assertEquals("11", root(controlled).getId());
        assertEquals(List.of("noOrg"), children(controlled, "11"));
        controlled.search("d12");
        assertEquals("11", focus(controlled));
        // A filter other than on number, or f7Style 0, keeps the root at 10.
        assertEquals("10", root(ListView.open(lookup(3, new QFilter("enable", "=", "1")))).getId());
        assertEquals("10", root(ListView.open(lookup(0, new QFilter("number", "in", List.of("u101"))))).getId());

        ListShowParameter typed = lookup(0);
        // Of "5,x" only type 5 gets a node; "x" adds nothing.
        typed.setCustomParam("externalUserType", "5,x");
        ListView v = ListView.open(typed);
        v.expandNode("externalUserType");
        assertEquals(List.of("externalUserType5"), children(v, "externalUserType"));
        // Clicking the type parent lists nobody until include-children is ticked, which brings in
        // 104.
        v.clickNode("externalUserType");
        assertEquals(Set.of(), users(v));
        v.getModel().setValue("chkincludechild", true);
        assertEquals(Set.of(104L), users(v));
    }

    @Test
    void rowClicksChooseTheFocusByDepartmentAndTypes() {
        // 106 has types 1 and 5 and 107 only type 1; neither has a department.
        noDpt(106, 1, 5);
        noDpt(107, 1);
        ListView v = open();
        v.expandNode("externalUserType");
        v.clickNode("externalUserType5");
        // 106 keeps focus on type 5, and 107, lacking that type, moves it to noOrg; with 11
        // focused, 107 leaves focus at 11, but after filterSearch it goes to noOrg.
        clickRow(v, 106);
        assertEquals("externalUserType5", focus(v));
        clickRow(v, 107);
        assertEquals("noOrg", focus(v));
        v.clickNode("11");
        clickRow(v, 107);
        assertEquals("11", focus(v));
        v.filterSearch();
        clickRow(v, 107);
        assertEquals("noOrg", focus(v));

        ListView external = open("isOnlyShowExternalUser", true);
        clickRow(external, 106);
        assertEquals("externalUserType5", focus(external));
    }

    @Test
    void toolbarButtonsFollowTheAppParameters() {
        // "yes" instead of "true" for isenableding hides both bar_synding and bar_share; syncmode
        // 3 with current user 2 then enables bar_share on a new list.
        BaseAppParameterServiceHelper.setParameter("isenableding", "yes");
        ListView v = open();
        assertEquals(Boolean.FALSE, v.getVisible("bar_share"));
        assertEquals(Boolean.FALSE, v.getVisible("bar_synding"));
        BaseAppParameterServiceHelper.setParameter("syncmode", "3");
        RequestContext.get().setCurrUserId(2);
        assertEquals(Boolean.TRUE, open().getEnable("bar_share"));
    }
}
