// Stand-in for the hosting framework's task message builder: called members only.
package com.soltevo.nvpf.subplugin.tools;

import com.vmware.vim25.LocalizableMessage;

/**
 * Builds a vSphere LocalizableMessage whose text is given as is (not looked up in a catalogue).
 * The key is the task's description id, so vCenter files the message under that task.
 */
public class NonlocalizedMessageBuilder {
    private String message;
    private String taskDescriptionId;

    public NonlocalizedMessageBuilder message(String message) {
        this.message = message;
        return this;
    }

    public NonlocalizedMessageBuilder taskDescriptionId(String taskDescriptionId) {
        this.taskDescriptionId = taskDescriptionId;
        return this;
    }

    public LocalizableMessage build() {
        LocalizableMessage lm = new LocalizableMessage();
        lm.setKey(taskDescriptionId != null ? taskDescriptionId : "nonlocalized.message");
        lm.setMessage(message);
        return lm;
    }
}
