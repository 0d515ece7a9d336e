/*
 * Shows the closeusernamechecktips tip exactly when the enableusernamecheck option is off, both
 * when the form's data is first created and whenever that option changes.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 用户参数设置表单控制。
 *
 **/
public class UserBillParamPlugin  extends AbstractBasePlugIn {

    private static final String ENABLE_USER_NAME_CHECK = "enableusernamecheck";
    private static final String CLOSE_USER_NAME_CHECK_TIPS = "closeusernamechecktips";

    @Override
    public void afterCreateNewData(EventObject e) {
        boolean userNameCheckEnabled = (boolean) this.getModel().getValue(ENABLE_USER_NAME_CHECK);
        this.getView().setVisible(!userNameCheckEnabled, CLOSE_USER_NAME_CHECK_TIPS);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Matches by substring, so any property whose name contains the key also refreshes the
        // tip.
        if(propName.contains(ENABLE_USER_NAME_CHECK)){
            boolean isEnabled = (boolean) this.getModel().getValue(ENABLE_USER_NAME_CHECK);
            this.getView().setVisible(!isEnabled, CLOSE_USER_NAME_CHECK_TIPS);
        }
    }
}
