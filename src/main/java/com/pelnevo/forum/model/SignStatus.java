/*
 * Check-in state: signed and disabled flags with day, level, rank and reward counts.
 */
package com.pelnevo.forum.model;

public class SignStatus {
    public boolean signed;
    public boolean disabled;
    public int days;
    public int level;
    public int rank;
    public int totalDays;
    public int reward;
}
