// Stand-in for the Cosmic platform: a form plug-in
package kd.bos.form.plugin;

public interface IFormPlugin {
    String getPluginName();
}
