// Stand-in for the absent platform: the form plug-in interface.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
