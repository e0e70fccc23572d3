// Stand-in for the Cosmic platform: the attachment panel of a form, its attachments as maps (uid, name, url ...)
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void upload(List<Map<String, Object>> newAttachments) {
        attachments.addAll(newAttachments);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}
