// Stand-in for the Cosmic platform: the buttons of a confirmation box
package kd.bos.form;

/**
 * Only YesNo here; the platform's enum also has other button sets, such as OKCancel.
 */
public enum MessageBoxOptions {
    YesNo
}
