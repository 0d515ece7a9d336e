/*
 * Changes how the position column of user rows appears in the mobile F7 list by wrapping each
 * row's value in a localized format as the row is packaged.
 */
package kd.bos.sec.user.mobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * 用户F7显示岗位
 */
public class UserMobileF7ListPlugin extends AbstractMobListPlugin {

    private static final String ENTRYENTITY_POSITION = "entryentity.position";

    /**
     * Leaves the filter event untouched.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        if (rowData == null) {
            return;
        }

        // Rows whose type lacks the position property are left unchanged, so the plugin also works
        // with list types that omit it.
        if (rowData.getDataEntityType().getProperties().get(ENTRYENTITY_POSITION) == null) {
            return;
        }
        String position = rowData.getString(ENTRYENTITY_POSITION);

        // A value that already ends with the localized text is not wrapped a second time.
        if (StringUtils.isNotBlank(position) && !position.endsWith(ResManager.getKDString("UserMobileF7ListPlugin_0", "bos-sec-user", new Object[0])
        )) {
            rowData.set(ENTRYENTITY_POSITION, String.format(ResManager.getKDString("UserMobileF7ListPlugin_1", "bos-sec-user", new Object[0]
            ), position));
        }
    }
}
