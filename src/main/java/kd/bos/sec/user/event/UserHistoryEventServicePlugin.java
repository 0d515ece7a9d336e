/*
 * Records user history when an entity event arrives. The business keys are parsed as long ids and
 * saved as delete history for the delete operation, or as ordinary history for any other
 * operation. The parsed ids are returned; non-entity events and events without keys return an
 * empty list.
 */
package kd.bos.sec.user.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.util.CollectionUtils;

/**
 * 人员历史个人信息
 */

public class UserHistoryEventServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(UserHistoryEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        if (!(evt instanceof EntityEvent)) {
            return new ArrayList<>(0);
        }
        EntityEvent entityEvent = (EntityEvent) evt;
        String operation = entityEvent.getOperation();
        List<String> idStrings = entityEvent.getBusinesskeys();
        if (CollectionUtils.isEmpty(idStrings)) {
            return new ArrayList<>(0);
        }
        logger.info("记录人员历史信息：{}-{}-{}", operation, idStrings.size(), idStrings);

        List<Long> ids = new ArrayList<>(idStrings.size());
        for (String id : idStrings) {
            // Long.valueOf throws on a non-numeric key and nothing here catches it, so no history
            // is saved for that event.
            ids.add(Long.valueOf(id));
        }

        if (Objects.equals("delete", operation)) {
            UserHistoryUtils.saveUserDeleteHistory(ids);
        } else {
            UserHistoryUtils.saveUserHistory(ids);
        }
        return ids;
    }
}
