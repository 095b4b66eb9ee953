package com.dalrolor.listener;

import com.dalrolor.entities.MedicalLRecord;

/**
 * Told when medical records were fetched anew; record is null when no single record is meant.
 */
public interface DetailListener {

    void onUpdateMedicalRecords(MedicalLRecord record);
}
