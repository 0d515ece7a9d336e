// Stand-in for the absent platform: lets plug-ins add validators for the loaded data entities.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;
    private final DynamicObject[] dataEntities;

    /** The validators added here go into the given (engine's) list. */
    public AddValidatorsEventArgs(List<AbstractValidator> validators, DynamicObject[] dataEntities) {
        this.validators = validators;
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
