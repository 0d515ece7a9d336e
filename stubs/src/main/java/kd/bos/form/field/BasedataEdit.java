// Stand-in for the absent platform: a reference (F7) field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Internal: the before-select listeners (fired by the view). */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** Internal: the after-select listeners (fired by the view). */
    public List<AfterF7SelectListener> afterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public String getFieldKey() {
        return getKey();
    }
}
