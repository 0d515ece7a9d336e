/*
 * When the operation transaction begins, this passes the operation's data entities to
 * UserUtils.createAvatar so avatars are created during the same operation.
 */
package kd.bos.sec.user;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class UserAvatarServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        UserUtils.createAvatar(e.getDataEntities());
    }
}
