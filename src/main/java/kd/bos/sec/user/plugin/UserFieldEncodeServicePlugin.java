/*
 * Encrypts the existing plaintext values of one bos_user field into a companion ciphertext column
 * when an operation's transaction begins. beginOperationTransaction hands off to validatePrepare,
 * which gets the field key from getEncodeProperty. It then checks that the key is an encrypted
 * FieldProp and that T_SEC_USER already has the ALIAS_ENP column, and cancels the operation
 * otherwise. Only after both checks pass does encryptData scan the table and write ciphertext in
 * batches of 1000, each batch committed through handleAction.
 */
package kd.bos.sec.user.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ErrorLevel;

public class UserFieldEncodeServicePlugin extends AbstractOperationServicePlugIn {


    private static final String SYSTEM_TYPE = "bos-sec-user";

    /**
     * 检查用户表有没有新的加密字段
     */
    private static final String FIELD_IS_EXISTED_SQL =
            "SELECT * FROM KSQL_USERCOLUMNS WHERE upper(KSQL_COL_TABNAME) = '%s' AND upper(KSQL_COL_NAME) ='%s'";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        validatePrepare(e);
    }

    private void validatePrepare(BeginOperationTransactionArgs e) {
        // 1.判断当前字段是否加密
        String property = getEncodeProperty();
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_user");
        DynamicProperty dynamicProperty = dt.getProperty(property);
        // A key that does not resolve to a FieldProp on bos_user cancels the operation without
        // adding any error message.
        if (!(dynamicProperty instanceof FieldProp)) {
            e.setCancelOperation(true);
            return;
        }

        FieldProp encodeFieldProp = (FieldProp) dynamicProperty;
        // 判断字段是否加密
        if (!encodeFieldProp.isEncrypt()) {
            String msg1 = String
                    .format(ResManager.getKDString("UserFieldEncodeServicePlugin_0",
                            SYSTEM_TYPE, new Object[0]), encodeFieldProp.getDisplayName().getLocaleValue());
            e.setCancelOperation(true);
            sendErrorMsg(msg1);
            return;
        }

        // The ciphertext column name is the field alias upper-cased plus "_ENP", so alias "phone"
        // gives "PHONE_ENP". It is upper-case because fieldIsExisted compares against upper-cased
        // column names.
        String property_enp = encodeFieldProp.getAlias().toUpperCase() + "_ENP";
        // 判断是否有加密字段
        if (!fieldIsExisted("T_SEC_USER", property_enp)) {
            String msg2 = String
                    .format(ResManager.getKDString("UserFieldEncodeServicePlugin_1", SYSTEM_TYPE, new Object[0]),
                            encodeFieldProp.getDisplayName().getLocaleValue(), property_enp);
            e.setCancelOperation(true);
            sendErrorMsg(msg2);
            return;
        }

        // 加密敏感信息
        String fproperty = encodeFieldProp.getAlias().toLowerCase();
        encryptData(DBRoute.basedata, "fid", fproperty, property_enp, "t_sec_user");
    }


    private void sendErrorMsg(String error) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setMessage(error);
        this.operationResult.addErrorInfo(info);
    }


    /**
     * 用户表检查字段是否存在
     */
    private boolean fieldIsExisted(String tableName, String fieldName) {
        // The query template upper-cases both stored names before comparing, so callers must pass
        // upper-case table and column names, as validatePrepare does. The column counts as present
        // as soon as the handler sees one row.
        String sql = String.format(FIELD_IS_EXISTED_SQL, tableName, fieldName);

        return DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });
    }

    /**
     * 对尚未加密的敏感信息加密
     *
     */
    private void encryptData(DBRoute dbRoute, String pkIdField, String textField, String encryptTextField,
            String tableName) {

        // Only rows whose ciphertext column is still null are selected. Rows encrypted by an
        // earlier run are skipped, so a rerun resumes after the last committed batch. A null
        // plaintext keeps a null ciphertext.
        String sql =
                String.format("select %s , %s  from %s where %s is null", pkIdField, textField, tableName,
                        encryptTextField);
        String encodeSQl = String.format("update %s set %s =? where %s =?", tableName, encryptTextField, pkIdField);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("encryptData", dbRoute, sql))) {
            List<Object[]> paramsList = new ArrayList<>(1000);
            while (ds.hasNext()) {
                Row row = ds.next();
                Object id = row.get(0);
                Object plainText = row.get(1);
                String cipherText = plainText == null ? null : Encrypters.encode(String.valueOf(plainText));
                paramsList.add(new Object[] {cipherText, id});
                // Each parameter array follows the update's placeholder order, ciphertext first
                // and then the primary key. Batches are flushed every 1000 rows and the remainder
                // after the loop, so 2500 pending rows give batches of 1000, 1000 and 500.
                if (paramsList.size() == 1000) {
                    handleAction(dbRoute, encodeSQl, paramsList);
                    paramsList.clear();
                }
            }

            if (!paramsList.isEmpty()) {
                handleAction(dbRoute, encodeSQl, paramsList);
            }
        }
    }

    /**
     * 批量处理
     */
    private void handleAction(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        // Each batch runs under its own requiresNew transaction, so batches already written stay
        // committed even if a later batch or the enclosing operation fails.
        try (TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(dbRoute, sql, paramsList);
        }

    }

    /**
     * 获取业务当前表的加密字段
     */
    protected String getEncodeProperty() {
        return "";
    }
}
