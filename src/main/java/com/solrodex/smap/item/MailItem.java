/*
 * Holds one mail message: sender, subject, title, body, image key and URL, detail URL, priority,
 * type, attachment count, footer, note and a nullable server ID. formatReceivedTime reads
 * receivedTime as milliseconds since the epoch. It renders that time in the default time zone
 * through Calendar, looking up the month and am/pm text in the two static name tables.
 */
package com.solrodex.smap.item;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * メールデータ
 */
public class MailItem {

    /*
     * Month names used by formatReceivedTime()
     */
    private static String[] monthNames = new String[]{
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "June",
            "July",
            "Aug",
            "Sept",
            "Oct",
            "Nov",
            "Dec",
    };

    /**
     * This table is indexed by Calendar.AM_PM, which is 0 before noon and 1 from noon on.
     */
    private static String[] amPmNames = new String[]{
            "am",
            "pm",
    };

    /** メールID */
    private String mailId;
    /** 送信者 */
    private String sender;
    /** 画像キー */
    private String imageKeyName;
    /** 件名 */
    private String subject;
    /** タイトル */
    private String title;
    /** 本文 */
    private String body;
    /** 受信日時 */
    private long receivedTime;
    /** 詳細URL */
    private String detailUrl;
    /** 重要度 */
    private int priority;
    /** メール種別 */
    private int mailType;
    /** 添付ファイル数 */
    private int attachmentCount;
    /** フッター */
    private String footer;
    /** ノート */
    private String note;
    /** 画像URL */
    private String imageUrl;

    /** シリアルID */
    private Long serverId = null;

    public String getMailId() {
        return mailId;
    }

    public void setMailType(int mailType) {
        this.mailType = mailType;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    /**
     * Because serverId is a boxed Long that stays null until set, a missing ID is distinct from 0.
     */
    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getSender() {
        return sender;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public int getMailType() {
        return mailType;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setImageKeyName(String imageKeyName) {
        this.imageKeyName = imageKeyName;
    }

    public String formatReceivedTime()
    {
        // Calendar.getInstance uses the default time zone and locale, so the same receivedTime can
        // format to a different day or hour on another device.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(receivedTime));

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, 0 for January through 11 for December, which is why it
        // indexes monthNames directly.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // HOUR is the 12-hour field running 0 to 11, so 12:30 shows as 0:30 pm, 00:15 as 0:15 am,
        // and 13:05 as 1:05 pm.
        int hour = c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int ampm = c.get(Calendar.AM_PM);

        // The output is month name, day, year, then hour:minute and am or pm, with minutes
        // zero-padded to two digits. For example, month index 2 at 13:05 gives "Mar", the day, the
        // year, then "1:05 pm". The default locale governs the digits that %d produces.
        return String.format(Locale.getDefault(),
                "%s %d, %d, %d:%02d %s",
                monthNames[month],
                day,
                year,
                hour,
                minute,
                amPmNames[ampm]
        );
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriority() {
        return priority;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getImageKeyName() {
        return imageKeyName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
