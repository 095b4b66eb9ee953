package com.dalrolor.entities;

import java.util.List;

/**
 * A medical record with its attachments, as one entry of the record list.
 */
public class RecordWithAttachments {
    public MedicalLRecord record;
    public List<MedicalRecordAttach> attachments;

    public RecordWithAttachments(MedicalLRecord record, List<MedicalRecordAttach> attachments) {
        this.record = record;
        this.attachments = attachments;
    }
}
