/*
 * Plays the platform's part for the user-administration plug-ins: sets the stand-in's settings, seeds
 * orgs, user types and users from a data file (example-data.json beside it, or the path given as the
 * first argument), then drives the project's classes as the platform would and prints what comes back.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.task.UserAccountDisableTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.stub.cloud.CloudApiServer;

/**
 * Only static steps, run in order by main; nothing passes between them except what the platform
 * services store and the values main hands on.
 */
public final class PlatformExample {

    public static void main(String[] args) throws Exception {
        JSONObject data = JSON.parseObject(args.length > 0
                ? Files.readString(Path.of(args[0]), StandardCharsets.UTF_8)
                : new String(PlatformExample.class.getResourceAsStream("/example-data.json").readAllBytes(), StandardCharsets.UTF_8));
        // Try-with-resources closes the server after every step, including when a step throws;
        // start() returns the address that settings publishes.
        try (CloudApiServer server = new CloudApiServer("example-client", "example-secret", 7200)) {
            // Settings run before any save, so the saves see the current user id, the default
            // password and the bill parameter.
            settings(data, server.start());
            // The seeded orgs and user types must exist before the page save, because the new
            // user's department and types refer to them by id.
            seed(data);
            // The returned user keeps the primary key given by the save; the disable step below
            // uses it.
            DynamicObject saved = saveFromUserPage(data.getJSONObject("newUser"));
            // Index 1 is the second org in the data file, so the file needs at least two orgs.
            listOrgUsers(data.getJSONArray("orgs").getJSONObject(1).getString("id"));
            List<Object> ids = new ArrayList<>();
            // Only the entries of "users" are collected; currentUser is a separate object in the
            // data file.
            for (Object user : data.getJSONArray("users")) {
                ids.add(((JSONObject) user).getLong("id"));
            }
            // UserOperationValidator rejects enable on a user whose enable is "1", and seed
            // defaults a missing enable to "1", so only users whose data sets another value can
            // appear under done.
            print("enable " + ids, OperationServiceHelper.executeOperate("enable", "bos_user", ids.toArray(), null));
            print("disable [" + saved.getPkValue() + "]", OperationServiceHelper.executeOperate("disable", "bos_user",
                    new Object[]{saved.getPkValue()}, null));
            // The task runs in the current request context; its second argument is passed as null.
            new UserAccountDisableTask().execute(RequestContext.get(), null);
            // Reads back, ordered by number, the users whose isforbidden is true after the task
            // has run.
            System.out.println("account-expiry task, forbidden users: " + numbers(new QFilter("isforbidden", "=", true)));
            // Waits for the base-data thread pools to go idle while the try block still holds the
            // server open.
            BaseDataThreadPools.awaitIdle();
        }
    }

    /** The settings the platform would hold: current user, default password, bill parameters, the cloud API's address. */
    private static void settings(JSONObject data, String cloudUrl) {
        RequestContext.get().setCurrUserId(data.getJSONObject("currentUser").getLongValue("id"));
        // The default password gets a hex suffix from System.nanoTime(), so it differs on each
        // run.
        UserServiceHelper.setUserDefaultPsw("Kd@" + Long.toHexString(System.nanoTime()));
        SystemParamServiceHelper.setBillParameter("bos_user", "enableusernamecheck", Boolean.TRUE);
        // A JVM-wide system property, so it must be set before any code reads "url".
        System.setProperty("url", cloudUrl);
        System.out.println("cloud API stand-in at " + cloudUrl);
    }

    private static void seed(JSONObject data) {
        // Orgs, then user types, then users are gathered into one array and stored by a single
        // save.
        List<DynamicObject> objects = new ArrayList<>();
        for (Object o : data.getJSONArray("orgs")) {
            JSONObject org = (JSONObject) o;
            DynamicObject obj = newObject("bos_adminorg", org, "number", "name");
            // The parent is set from the org's "parent" id in the data file.
            obj.set("parent", org.getLong("parent"));
            obj.set("enable", "1");
            objects.add(obj);
        }
        for (Object o : data.getJSONArray("userTypes")) {
            DynamicObject obj = newObject("bos_usertype", (JSONObject) o, "number", "name", "category");
            obj.set("enable", "1");
            obj.set("isvisible", true);
            objects.add(obj);
        }
        JSONArray users = new JSONArray(data.getJSONArray("users"));
        // currentUser is put at index 0, so it is saved ahead of the listed users.
        users.add(0, data.getJSONObject("currentUser"));
        for (Object o : users) {
            JSONObject user = (JSONObject) o;
            DynamicObject obj = newObject("bos_user", user, "number", "name", "phone");
            obj.set("username", user.getString("number"));
            // A missing enable defaults to "1"; any given text is kept as it is.
            obj.set("enable", user.getString("enable") == null ? "1" : user.getString("enable"));
            if (user.containsKey("useEndDaysAgo")) {
                // The day count is negated before Utils.getDate, e.g. useEndDaysAgo 3 gives
                // getDate(-3).
                obj.set("useenddate", Utils.getDate(-user.getIntValue("useEndDaysAgo")));
            }
            // A user without "types" adds no usertypes rows; each listed id becomes the
            // fbasedataId of one new row.
            for (Object type : user.getJSONArray("types") == null ? new JSONArray() : user.getJSONArray("types")) {
                obj.getDynamicObjectCollection("usertypes").addNew().set("fbasedataId", type);
            }
            // With "dpt", exactly one entry row is added, holding that department and the position
            // "-".
            if (user.containsKey("dpt")) {
                DynamicObject row = obj.getDynamicObjectCollection("entryentity").addNew();
                row.set("dpt", user.getLong("dpt"));
                row.set("position", "-");
            }
            objects.add(obj);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        // numbers(null) applies no filter, so it lists every stored user.
        System.out.println("seeded " + objects.size() + " orgs, user types and users; users: " + numbers(null));
    }

    /**
     * The id and each named field are copied as they are; a key missing from values sets that
     * field to null.
     */
    private static DynamicObject newObject(String entity, JSONObject values, String... fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", values.getLong("id"));
        for (String field : fields) {
            obj.set(field, values.get(field));
        }
        return obj;
    }

    /** Opens the user page for a new user in a department, types a name, a phone and a position, and saves. */
    private static DynamicObject saveFromUserPage(JSONObject newUser) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_user");
        // The department goes to the page as the custom parameter "orgId", not as a model value.
        parameter.setCustomParam("orgId", newUser.getLong("dpt"));
        FormView page = FormView.open(parameter);
        page.getModel().setValue("number", newUser.getString("number"));
        page.getModel().setValue("name", newUser.getString("name"));
        page.getModel().setValue("phone", newUser.getString("phone"));
        // Position is set through the view on entry row 0, unlike the header fields set through
        // the model.
        page.setValue("position", newUser.getString("position"), 0);
        page.invokeOperation("save");
        // Read after the save, so the printed id and username are the values the save left;
        // username is never typed on this page.
        DynamicObject user = page.getModel().getDataEntity();
        print("user page save: id " + user.getPkValue() + ", username " + user.getString("username")
                + ", phone " + user.getString("phone"), page.getOperationResult());
        return user;
    }

    /** Opens the user list with its org tree and clicks an org node: the list shows that department's users. */
    private static void listOrgUsers(String orgId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_user");
        ListView list = ListView.open(parameter);
        list.clickNode(orgId);
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : list.listRows()) {
            rows.add(row.getString("number"));
        }
        System.out.println("user list, org node " + orgId + ": " + rows);
    }

    /**
     * Every error or validation message is appended in brackets, e.g. "step -> success false, done
     * [] [msg]".
     */
    private static void print(String step, OperationResult result) {
        StringBuilder errors = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            errors.append(" [").append(info.getMessage()).append(']');
        }
        System.out.println(step + " -> success " + result.isSuccess() + ", done " + result.getSuccessPkIds() + errors);
    }

    private static List<String> numbers(QFilter filter) {
        List<String> numbers = new ArrayList<>();
        // A null filter passes no filter array, so the query covers all users, ordered by number.
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "number",
                filter == null ? null : new QFilter[]{filter}, "number")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }
}
