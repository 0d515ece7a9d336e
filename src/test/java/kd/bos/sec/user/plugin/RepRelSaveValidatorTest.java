package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** bos_reportrelation save with RepRelSaveValidator; stored: 11 is the root of type 1, 17 reports to 11. */
class RepRelSaveValidatorTest {

    private DynamicObject root;
    private DynamicObject seventeen;
    private static long nextId = 1000;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Fixture.object("bos_reporttype", "id", 1L, "name", "T");
        for (long id = 11; id <= 22; id++) {
            Fixture.object("bos_position", "id", id, "number", "P" + id);
        }
        root = Fixture.save(rel(11, null));
        seventeen = Fixture.save(rel(17, 11L));
    }

    private static DynamicObject rel(long position, Long superior) {
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bos_reportrelation");
        rel.set("id", ++nextId);
        rel.set("reporttype", 1L);
        rel.set("position", position);
        rel.set("superiorposition", superior);
        return rel;
    }

    /** The error ids of each record, in batch order ("" where it passed). */
    private static List<String> save(DynamicObject... rels) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_reportrelation", rels, null);
        List<String> errors = new ArrayList<>();
        for (DynamicObject rel : rels) {
            StringBuilder ids = new StringBuilder();
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (rel.getPkValue().equals(info.getPkValue())) {
                    ids.append(info.getMessage().replaceAll("RepRelSaveValidator(_\\d).*", "$1"));
                }
            }
            errors.add(ids.toString());
        }
        return errors;
    }

    @Test
    void goodChainIsSaved() {
        assertEquals(List.of("", ""), save(rel(12, 11L), rel(13, 12L)));
        assertEquals(4, QueryServiceHelper.query("bos_reportrelation", "id", null, null).size());
    }

    @Test
    void rejectsBadChains() {
        // own superior; a loop in the batch (the second record closes it, the first then hangs in the air)
        assertEquals(List.of("_2"), save(rel(14, 14L)));
        assertEquals(List.of("_9", "_8"), save(rel(15, 16L), rel(16, 15L)));
        // the stored root made to report to its own subordinate
        root.set("superiorposition", 17L);
        assertEquals(List.of("_7"), save(root));
        // a chain to a position without relation; a chain ending at a new root that is not the stored root
        assertEquals(List.of("_9"), save(rel(19, 20L)));
        assertEquals(List.of("", "_9"), save(rel(21, null), rel(22, 21L)));
        // a position already related under the type
        assertEquals(List.of("_5"), save(rel(17, 11L)));
        // an edited stored relation and a new one that close a loop through stored 18 -> 17
        Fixture.save(rel(18, 17L));
        seventeen.set("superiorposition", 19L);
        assertEquals(List.of("", "_8"), save(seventeen, rel(19, 18L)));
        assertEquals(4, QueryServiceHelper.query("bos_reportrelation", "id", null, null).size());
    }
}
