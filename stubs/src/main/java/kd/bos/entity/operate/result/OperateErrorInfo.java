// Stand-in for the absent platform: one error of an operation (level, message, row's primary key).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private ErrorLevel level = ErrorLevel.Error;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(ErrorLevel level, String message, Object pkValue) {
        this.level = level;
        this.message = message;
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return level + ":" + (pkValue == null ? "" : pkValue + ":") + message;
    }
}
