/*
 * Reacts to user disable events by asking the license service to deal with the licenses of the
 * affected users. handleEvent accepts only entity events that carry an entity number and business
 * keys. It matches the entity and operation pair, converts the keys to a set of long ids and
 * passes them on in one call. It always returns null, and any exception is logged rather than
 * thrown.
 */
package kd.bos.sec.user.event;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

/**
 * 用户禁用时，处理其关联的license
 */
public class UserDisableEventDeleteLicenseServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(UserDisableEventDeleteLicenseServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {

            if (!(evt instanceof EntityEvent)) {
                return null;
            }

            EntityEvent entityEvent = (EntityEvent) evt;

            List<String> userIds = entityEvent.getBusinesskeys();
            String operation = entityEvent.getOperation();
            String entityNumber = entityEvent.getEntityNumber();
            if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(userIds)) {
                logger.debug("UserDisableEventDeleteLicenseServicePlugin.handleEvent, entityNumber or businesskeys is empty");
                return null;
            }

            logger.debug("UserDisableEventDeleteLicenseServicePlugin.handleEvent, entityNumber={},operation={},userIds={}",
                entityNumber, operation, userIds);
            // && binds tighter than ||, so this matches either subscriberdisable on
            // bos_usergroup_user, or disable or subscriberdisable on bos_user; other events are
            // only logged.
            if ("bos_usergroup_user".equals(entityNumber) && "subscriberdisable".equals(operation)
                || "bos_user".equals(entityNumber) && ("disable".equals(operation) || "subscriberdisable".equals(operation))) {
                ILicenseService service = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
                // Collecting into a set drops repeated ids; a key that is not a number throws
                // NumberFormatException, which the catch below logs.
                service.disposeDisableUserLic(userIds.stream().map(userIdStr -> Long.parseLong(userIdStr)).collect(Collectors.toSet()));
            }

            return null;

        } catch (Exception exception) {
            logger.info("cause unknown exception, UserDisableEventDeleteLicenseServicePlugin fail from system", exception);
            return null;
        }
    }
}
