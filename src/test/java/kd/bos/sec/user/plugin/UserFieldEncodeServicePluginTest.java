/*
 * Checks that the bos_user "encodefield" operation fills missing ciphertext columns, and that it
 * cancels when the chosen field cannot be encoded. The nested Encode subclass reads the field name
 * from a static variable. Tests reassign that variable, and tearDown puts back "phone" so the next
 * test starts from the same field. setUp resets the fixture store and seeds user 1 with a phone
 * number. run executes the operation, and sql reads back single values to check what was written.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs the bos_user "encodefield" operation, which the metadata registers with the subclass below. */
class UserFieldEncodeServicePluginTest {

    /** The caller's subclass: names the field to encrypt. */
    public static class Encode extends UserFieldEncodeServicePlugin {
        /**
         * Static so a test can switch the encoded field between runs; a value left here would
         * carry into the next test without the tearDown reset.
         */
        static String property = "phone";

        @Override
        protected String getEncodeProperty() {
            return property;
        }
    }

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Fixture.user(1, "u1", "13800000001", new long[0]);
    }

    @AfterEach
    void tearDown() {
        Encode.property = "phone";
    }

    private static OperationResult run() {
        // Only id 1 is passed, yet the first test expects rows 2 to 1002 filled as well, so the
        // fill is not limited to the ids given here.
        return OperationServiceHelper.executeOperate("encodefield", "bos_user", new Object[]{1L}, null);
    }

    private static String sql(String sql) throws SQLException {
        try (Statement st = MemoryStore.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Returns the first column of the first row as text, or null when no row matches;
            // COUNT(*) therefore comes back as a string such as "1".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void fillsEveryMissingCiphertextInBatches() throws SQLException {
        try (PreparedStatement ps = MemoryStore.connection()
                .prepareStatement("INSERT INTO T_SEC_USER (FID, FPHONE, FPHONE_ENP) VALUES (?, ?, ?)")) {
            // Adds 1001 rows (ids 2 to 1002) next to user 1; id 1000 has no plaintext phone and id
            // 1002 already carries the ciphertext "kept".
            for (long id = 2; id <= 1002; id++) {
                ps.setLong(1, id);
                ps.setString(2, id == 1000 ? null : "p" + id);
                ps.setString(3, id == 1002 ? "kept" : null);
                ps.addBatch();
            }
            ps.executeBatch();
        }
        assertTrue(run().isSuccess());
        // Of 1002 rows only id 1000 stays without ciphertext, since it has no phone to encode.
        assertEquals("1", sql("SELECT COUNT(*) FROM T_SEC_USER WHERE FPHONE_ENP IS NULL"));
        assertEquals(null, sql("SELECT FPHONE_ENP FROM T_SEC_USER WHERE FID = 1000"));
        assertEquals(Encrypters.encode("13800000001"), sql("SELECT FPHONE_ENP FROM T_SEC_USER WHERE FID = 1"));
        assertEquals(Encrypters.encode("p1001"), sql("SELECT FPHONE_ENP FROM T_SEC_USER WHERE FID = 1001"));
        // Existing ciphertext is left as it was, not overwritten.
        assertEquals("kept", sql("SELECT FPHONE_ENP FROM T_SEC_USER WHERE FID = 1002"));
    }

    @Test
    void cancelsWhenFieldIsNotEncryptedOrColumnMissing() throws SQLException {
        // "number" is rejected with an error message keyed UserFieldEncodeServicePlugin_0.
        Encode.property = "number";
        OperationResult result = run();
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("UserFieldEncodeServicePlugin_0"));

        // An unknown property also fails, but it adds no error message at all.
        Encode.property = "nosuchfield";
        result = run();
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorInfo().isEmpty());

        Encode.property = "phone";
        try (Statement st = MemoryStore.connection().createStatement()) {
            // With the ciphertext column gone the operation fails with key _1; the finally re-adds
            // the column even if run throws, so later tests keep their schema.
            st.execute("ALTER TABLE T_SEC_USER DROP COLUMN FPHONE_ENP");
            try {
                result = run();
            } finally {
                st.execute("ALTER TABLE T_SEC_USER ADD COLUMN FPHONE_ENP VARCHAR(4000)");
            }
        }
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("UserFieldEncodeServicePlugin_1"));
        // The re-added column is empty for the only seeded user, so a count of 1 shows the table
        // still has its single user and no ciphertext.
        assertEquals("1", sql("SELECT COUNT(*) FROM T_SEC_USER WHERE FPHONE_ENP IS NULL"));
    }
}
