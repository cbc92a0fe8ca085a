/*
 * Holds one call recording as a mutable bean whose fields mirror the tbl_records columns that the
 * database class reads and writes, and formats a millisecond length as clock text.
 */
package polis.app.callrecorder.storage2;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CallRecord {
    private long id;
    private String contactName;
    private String phoneNumber;
    private String callState;
    /**
     * Boxed, so a record built with the no-argument constructor returns null from getCallTime
     * until it is set; locked below works the same way.
     */
    private Long callTime;
    private String fileName;
    private Integer locked;
    /**
     * Length in milliseconds, measured from the audio file when the record is inserted; 0 when the
     * file could not be measured.
     */
    private int duration;
    private String note;
    /**
     * Value of the dropbox column, which the table defaults to 0; googleDrive holds the
     * google_drive column the same way.
     */
    private int dropbox;
    private int googleDrive;

    public CallRecord() {
    }

    /**
     * Leaves id at 0, note null and both cloud fields at 0; insertRecord later sets the id and
     * replaces duration with a measured value.
     */
    public CallRecord(String contactName, String phoneNumber, String callState, Long callTime, int duration, String fileName, Integer locked) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.callTime = callTime;
        this.duration = duration;
        this.fileName = fileName;
        this.locked = locked;
    }

    public long getId() {
        return id;
    }

    /**
     * Splits the argument, not the duration field, into hours, minutes and seconds, each the
     * remainder after the next larger unit, so whole days are dropped. Examples: 65,000 ms gives
     * "01:05"; 3,725,000 ms gives "01:02:05"; 90,000,000 ms (25 hours) gives "01:00:00".
     */
    public String formatDuration(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));

        if (hours == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    public void setCallTime(Long callTime) {
        this.callTime = callTime;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setDropbox(int dropbox) {
        this.dropbox = dropbox;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setCallState(String callState) {
        this.callState = callState;
    }

    public void setGoogleDrive(int googleDrive) {
        this.googleDrive = googleDrive;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getCallTime() {
        return callTime;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getDuration() {
        return duration;
    }

    public String getCallState() {
        return callState;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNote() {
        return note;
    }

    public int getDropbox() {
        return dropbox;
    }

    public int getGoogleDrive() {
        return googleDrive;
    }
}
