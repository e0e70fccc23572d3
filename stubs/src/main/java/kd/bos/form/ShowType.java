// Stand-in for the Cosmic platform: how a form is opened
package kd.bos.form;

/**
 * Only two styles here; the platform's enum has more, such as NonModal and InContainer.
 */
public enum ShowType {
    Modal, MainNewTabPage
}
