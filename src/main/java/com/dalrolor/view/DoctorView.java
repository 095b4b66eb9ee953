package com.dalrolor.view;

/**
 * View side of the doctor list screen: told to reload after a doctor was followed or unfollowed.
 */
public interface DoctorView {

    void refreshAfterDoctorChange(boolean isFav, long doctor_id);
}
