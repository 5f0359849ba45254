/*
 * Stand-in for the host platform's view of an open form: what a plug-in asks of the page. The
 * stand-in's view (kd.bos.mvc.form.FormView) records each request so that it can be read back.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void openUrl(String url);

    void executeClientCommand(String command, Object... args);
}
