/*
 * Holds three strings for a clinic, a doctor and a note, stored as given.
 */
package com.brivovia.android.Items;

public class ItemDoctor {
    public String clinic, doctor, note;

    public ItemDoctor(String clinic, String doctor, String note){
        this.clinic = clinic;
        this.doctor = doctor;
        this.note = note;
    }

}
