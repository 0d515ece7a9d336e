// Stand-in for the absent platform: an application menu's description.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private final String formId;
    private final LocaleString name;
    private final String paramType;
    private final String params;

    public AppMenuInfo(String formId, LocaleString name, String paramType, String params) {
        this.formId = formId;
        this.name = name;
        this.paramType = paramType;
        this.params = params;
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParams() {
        return params;
    }
}
