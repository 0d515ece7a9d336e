// Stand-in for the absent platform: the view of a list form.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;

public class ListView implements IFormView {

    @Override
    public FormShowParameter getFormShowParameter() {
        throw unfilled();
    }

    @Override
    public IDataModel getModel() {
        throw unfilled();
    }

    @Override
    public IPageCache getPageCache() {
        throw unfilled();
    }

    @Override
    public Control getControl(String key) {
        throw unfilled();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        throw unfilled();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        throw unfilled();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        throw unfilled();
    }

    @Override
    public void showTipNotification(String msg) {
        throw unfilled();
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        throw unfilled();
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        throw unfilled();
    }

    @Override
    public void returnDataToParent(Object data) {
        throw unfilled();
    }

    @Override
    public void updateView(String key) {
        throw unfilled();
    }

    @Override
    public void invokeOperation(String operationKey) {
        throw unfilled();
    }

    @Override
    public void close() {
        throw unfilled();
    }

    private static UnsupportedOperationException unfilled() {
        return new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
    }
}
