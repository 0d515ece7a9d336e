/*
 * Form plugin that fills in gender and birthday from the ID card number whenever the idcard field
 * changes. The value is parsed with IDCardCommonUtil, and a blank value or one that produces an
 * error message leaves the form unchanged. Gender is set only when a sequence number is present:
 * "1" when isMan() is true, otherwise "2". Birthday is copied as returned. A failure in either
 * setValue is logged and does not stop the other.
 */
package kd.bos.sec.user;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.util.IDCardCommonUtil;

public class UserIdCardFillGenderAndBirthdayPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log logger = LogFactory.getLog(UserIdCardFillGenderAndBirthdayPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to idcard are handled; any other property passes through with no effect.
        String propName = e.getProperty().getName();
        if ("idcard".equals(propName)) {
            this.idCardChanged(e);
            return;
        }
    }

    private void idCardChanged(PropertyChangedArgs e) {
        // When the field is cleared, the method returns early and any gender and birthday filled
        // in earlier are kept.
        if (StringUtils.isBlank(this.getModel().getValue("idcard"))) {
            return;
        }
        String idCard = String.valueOf(this.getModel().getValue("idcard"));
        IDCardCommonUtil idCardUtil = new IDCardCommonUtil(idCard);
        String errorMsg = idCardUtil.getErrorMsg();
        if (StringUtils.isNotBlank(errorMsg)) {
            return;
        }

        String seqNum = idCardUtil.getSeqNum();
        if (StringUtils.isNotBlank(seqNum)) {
            // Errors here are logged rather than thrown, so the birthday step is still attempted.
            try {
                this.getModel().setValue("gender", idCardUtil.isMan() ? "1" : "2");
            } catch (Exception ex) {
                logger.info("性别格式转换异常：" + ex.getMessage());
            }
        }

        String birthday = idCardUtil.getBirthday();
        if (StringUtils.isNotBlank(birthday)) {
            try {
                this.getModel().setValue("birthday", idCardUtil.getBirthday());
            } catch (Exception ex) {
                logger.info("日期格式转换异常：" + ex.getMessage());
            }
        }
    }
}
