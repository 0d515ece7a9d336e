/*
 * Runs bos_user save, delete and disable operations and checks the side effects that the
 * subscribed event plug-ins record: history entries in UserHistoryUtils.history() and license
 * calls in LicenseService.calls(). setUp resets the Fixture, adds org 1 and staff type 1 and
 * clears both recorders. run waits for the base-data pools before it returns, so work the plug-ins
 * queue is already recorded when a test asserts.
 */
package kd.bos.sec.user.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.sec.user.Fixture;
import kd.bos.service.LicenseService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The subscribed event plug-ins, fired by bos_user operations. */
class UserEventPluginsTest {

    /**
     * Staff type id, matching the type that setUp registers.
     */
    private static final long[] STAFF = {1L};

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Fixture.org(1, "o1", null);
        Fixture.userType(1, "staff", "1");
        UserHistoryUtils.history().clear();
        LicenseService.calls().clear();
    }

    private static OperationResult run(String key, Object... idsOrObjects) {
        OperationResult result = OperationServiceHelper.executeOperate(key, "bos_user", idsOrObjects, null);
        // The wait comes before returning because the history and license side effects are checked
        // right after the call.
        BaseDataThreadPools.awaitIdle();
        return result;
    }

    private static List<String> history() {
        // Each history entry becomes "userId:deleted", so a save gives "id:false" and a delete
        // "id:true", in recording order.
        return UserHistoryUtils.history().stream().map(e -> e.userId() + ":" + e.deleted()).collect(Collectors.toList());
    }

    @Test
    void historySavedForSavedAndDeletedUsers() {
        DynamicObject user = Fixture.newUser("n1", "Name", "13800000001", STAFF, 1);
        user.getDynamicObjectCollection("entryentity").get(0).set("position", "P");
        OperationResult result = run("save", user);
        assertTrue(result.isSuccess(), result.getMessage());
        Object id = user.getPkValue();
        assertEquals(List.of(id + ":false"), history());

        assertTrue(run("delete", id).isSuccess());
        assertEquals(List.of(id + ":false", id + ":true"), history());
    }

    @Test
    void licencesOfDisabledUsersReleased() {
        Fixture.user(1, "u1", "13800000001", STAFF, 1);
        Fixture.user(100, "u100", "13800000100", STAFF, 1);
        Fixture.user(101, "u101", "13800000101", STAFF, 1);
        // Users 1, 100 and 101 are disabled together, yet a single disposeDisableUserLic call
        // names only 100 and 101, leaving user 1 out.
        run("disable", 1L, 100L, 101L);
        List<LicenseService.Call> calls = LicenseService.calls().stream()
                .filter(c -> c.method().equals("disposeDisableUserLic")).collect(Collectors.toList());
        assertEquals(1, calls.size());
        // Set.copyOf makes the check independent of the order of ids in the call.
        assertEquals(Set.of(100L, 101L), Set.copyOf(calls.get(0).userIds()));
    }
}
