/*
 * Checks that the users of the operation keep the given properties unique: a non-blank value is an
 * error when another row of the batch or another enabled stored user holds the same value.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户属性唯一性校验
 */
public class UserPropertyUniquenessValidator extends AbstractValidator {

    private final List<String> propertyNames;

    public UserPropertyUniquenessValidator(List<String> propertyNames) {
        this.propertyNames = propertyNames;
    }

    @Override
    public void validate() {
        for (String property : propertyNames) {
            // value -> ids of the users holding it, first from the batch, then from the stored users
            Map<String, Set<Long>> owners = new HashMap<>();
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject user = entity.getDataEntity();
                String value = user.getString(property);
                if (StringUtils.isNotBlank(value)) {
                    owners.computeIfAbsent(value, k -> new HashSet<>()).add(user.getLong("id"));
                }
            }
            if (owners.isEmpty()) {
                continue;
            }
            QFilter[] filters = {new QFilter(property, "in", new ArrayList<>(owners.keySet())), new QFilter("enable", "=", "1")};
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserPropertyUniquenessValidator", "bos_user", "id," + property, filters, null)) {
                for (Row row : ds) {
                    Set<Long> ids = owners.get(row.getString(property));
                    if (ids != null) {
                        ids.add(row.getLong("id"));
                    }
                }
            }
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject user = entity.getDataEntity();
                String value = user.getString(property);
                // The set holds the user's own id, so a second id means someone else has the value.
                if (StringUtils.isNotBlank(value) && owners.get(value).size() > 1) {
                    addErrorMessage(entity, ResManager.getKDString("UserPropertyUniquenessValidator_0", "bos-sec-user",
                            new Object[]{getDisplayName(user, property), value}));
                }
            }
        }
    }

    private String getDisplayName(DynamicObject user, String property) {
        DynamicProperty prop = user.getDynamicObjectType().getProperty(property);
        LocaleString displayName = prop == null ? null : prop.getDisplayName();
        return displayName == null ? property : displayName.getLocaleValue();
    }
}
