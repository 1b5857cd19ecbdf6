/*
 * Group announcement record, filled either from a server JSON object or from a database row. Both
 * paths keep time and modifiedDate consistent: JSON gives the date string and time is parsed from
 * it, while a row gives time and the string is formatted from it. Notices sort newest first.
 */
package unnamed;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 群公告数据bean
 *
 */
public class Notice implements Serializable, Comparable {
    public int rowId = 0;
    public String title;
    public String content;
    public String author;
    public String noticeId;
    public String groupJid;
    public String modifiedDate = null;
    public long time;

    @Override
    public int compareTo(Object another) {
        return compareTime((Notice) another);
    }

    public void setGroupJid(String jid) {
        groupJid = jid;
    }

    /**
     * 从JSONObject中解析得到群公告相关信息
     * @param object 包含群ID，群公告ID，群公告内容等属性的JSONObject
     * @return 群公告实例
     */
    public Notice parseJson(JSONObject object) {
        // A missing or empty roomJid keeps any group id already set, for example via setGroupJid.
        if (!TextUtils.isEmpty(object.optString("roomJid"))) {
            groupJid = object.optString("roomJid");
        }
        // optString gives an empty string when "id" is absent, so noticeId is never left null
        // here.
        noticeId = object.optString("id");
        try {
            // The content field is itself a JSON string, parsed a second time to reach Title,
            // Content, Author and ModifiedDate.
            String contentString = object.optString("content");
            if (!TextUtils.isEmpty(contentString)) {
                JSONObject contentObj = new JSONObject(contentString);
                title = contentObj.optString("Title");
                content = contentObj.optString("Content");
                author = contentObj.optString("Author");
                modifiedDate = contentObj.optString("ModifiedDate");
            }
        } catch (Exception e) {
            // A malformed inner JSON leaves title, content, author and modifiedDate as they were
            // and parsing continues.
            e.printStackTrace();
        }
        // Computed after the content step, so a missing or unparsable ModifiedDate gives the
        // current time.
        time = parseTime(GroupNoticeDbHelper.dateFormat);
        return this;
    }

    /**
     * 将日期字符串转换成长整型时间，解析失败时返回当前时间
     * @param format    SimpleDateFormat的日期格式
     */
    public long parseTime(DateFormat format) {
        long result;
        try {
            // A null modifiedDate throws inside the try, so it also falls back to now.
            result = format.parse(modifiedDate).getTime();
        } catch (Exception e) {
            result = new Date().getTime();
        }
        return result;
    }

    public boolean readCursor(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        // Each column is optional; a column absent from the cursor leaves its field unchanged.
        int index = cursor.getColumnIndex("_id");
        if (index != -1) {
            rowId = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("notice_id");
        if (index != -1) {
            noticeId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("groupjid");
        if (index != -1) {
            groupJid = cursor.getString(index);
        }
        index = cursor.getColumnIndex("author");
        if (index != -1) {
            author = cursor.getString(index);
        }
        index = cursor.getColumnIndex("notice_time");
        if (index != -1) {
            time = cursor.getLong(index);
            // The date string is rebuilt from the stored millis, so it uses the same format
            // parseJson reads.
            modifiedDate = GroupNoticeDbHelper.dateFormat.format(new Date(time));
        }
        index = cursor.getColumnIndex("notice_title");
        if (index != -1) {
            title = cursor.getString(index);
        }
        index = cursor.getColumnIndex("notice_content");
        if (index != -1) {
            content = cursor.getString(index);
        }
        return true;
    }

    /**
     * Comparing with ">" and "==" avoids the overflow that subtracting two longs could cause.
     */
    public int compareTime(Notice another) {
        // Equal times give 0; otherwise the newer notice sorts first.
        return this.time > another.time ? -1 : (this.time == another.time ? 0 : 1);
    }

    /**
     * Field-by-field copy; every field is a primitive or an immutable String, so the copy shares
     * no mutable state.
     */
    public Notice copy() {
        Notice result = new Notice();
        result.rowId = rowId;
        result.title = title;
        result.content = content;
        result.author = author;
        result.noticeId = noticeId;
        result.groupJid = groupJid;
        result.time = time;
        result.modifiedDate = modifiedDate;
        return result;
    }
}
