/*
 * Formats millisecond timestamps and date strings for display, with Chinese relative labels for
 * recent days. Closeness to now is judged either by android Time year and yearDay or by comparing
 * formatted yyyy-MM-dd strings. Each call builds its own SimpleDateFormat in the default locale
 * and time zone.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtilC {

    public static String formatTimeStamp2DateAndTime(Context ctx, long timeStamp) {
        // Zero and negative timestamps give an empty string.
        if (timeStamp <= 0) {
            return "";
        }

        Time time = new Time();
        time.set(timeStamp);

        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int dateFlag;
        // The year is checked first, so yearDay differences are used only within one year. A
        // timestamp from 31 Dec viewed on 1 Jan takes the different-year branch, not "昨天".
        if (time.year != t.year) {
            dateFlag = 526740;
        } else if (time.yearDay != t.yearDay) {
            // A difference of 1 adds the "昨天" prefix and 2 adds "前天". A future day in the same
            // year gives a negative difference and falls through to the general date flag.
            if (t.yearDay - time.yearDay == 1) {
                return "昨天 " + DateUtils.formatDateTime(ctx, timeStamp,
                        526721);
            }
            if (t.yearDay - time.yearDay == 2) {
                return "前天 " + DateUtils.formatDateTime(ctx, timeStamp,
                        526721);
            }
            dateFlag = 526737;

        } else {
            dateFlag = 526721;
        }
        return DateUtils.formatDateTime(ctx, timeStamp, dateFlag);
    }


    public static String fromatTimeStamp2Date(Context ctx, long timeStamp) {
        // Unlike formatTimeStamp2DateAndTime, zero is accepted here; only negative values are
        // rejected.
        if (timeStamp < 0) {
            return "";
        }

        Time time = new Time();
        time.set(timeStamp);

        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int dateFlag;
        if (time.year != t.year) {
            dateFlag = 526740;
        } else if (time.yearDay != t.yearDay) {
            dateFlag = 526736;
        } else {
            dateFlag = 526721;
        }
        return DateUtils.formatDateTime(ctx, timeStamp, dateFlag);
    }

    public static String calculateTimeGap(long date) {
        if (date < 0) {
            return "";
        }
        long gap = System.currentTimeMillis() - date;
        // A timestamp in the future gives an empty string.
        if (gap < 0) {
            return "";
        }
        if (gap < DateUtils.MINUTE_IN_MILLIS) {
            return "刚刚";
        } else if (gap < DateUtils.HOUR_IN_MILLIS) {
            // Integer division truncates: a gap of 119,999 ms gives "1分钟前", 23h59m gives "23小时前"
            // and 36h gives "1天前".
            return gap / DateUtils.MINUTE_IN_MILLIS + "分钟前";
        } else if (gap < DateUtils.DAY_IN_MILLIS) {
            return gap / DateUtils.HOUR_IN_MILLIS + "小时前";
        } else {
            return gap / DateUtils.DAY_IN_MILLIS + "天前";
        }
    }

    /**
     * A boxed Long is returned so that null can signal an unparsable string.
     */
    public static Long getTimeStamp(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // If parsing fails, date stays null and null is returned.
            date = sdf.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? null : date.getTime();
    }

    public static String getChineseDisTime(Date date)
    {
        SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
        String dateStr=sf.format(date);
        String today=sf.format(new Date());
        if(dateStr.equals(today))
        {
            return "今天";
        }
        Date yesterday=new Date();
        // Yesterday and the day before are found by stepping back exactly 24 and 48 hours from
        // now; 172,800,000 still fits in an int.
        yesterday.setTime(new Date().getTime()-1000*60*60*24);
        String yesterdayStr=sf.format(yesterday);
        if(dateStr.equals(yesterdayStr))
        {
            return "昨天";
        }
        Date dayBeforeYesterday=new Date();
        dayBeforeYesterday.setTime(new Date().getTime()-1000*60*60*24*2);
        String dbyStr=sf.format(dayBeforeYesterday);
        if(dateStr.equals(dbyStr))
        {
            return "前天";
        }
        // Older and future dates fall through to the full year-month-day form.
        sf=new SimpleDateFormat("yyyy年MM月dd日");
        dateStr=sf.format(date);
        return dateStr;
    }

    public static String getCurDateYYYYMMdd() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String timeStamp = sdf.format(new Date(System.currentTimeMillis()));
        return timeStamp;
    }

    public static String getPreDateYYYYMMdd() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 86,400,000 ms is one day, so this is the date exactly 24 hours ago.
        String timeStamp = sdf.format(new Date(System.currentTimeMillis() - 86400000));
        return timeStamp;
    }

    public static String getCurDateYYYYMMddHHmmSS() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = sdf.format(new Date(System.currentTimeMillis()));
        return timeStamp;
    }

    public static String getHHmm(String timestamp) {
        // A non-numeric string throws NumberFormatException. The result has no separator, for
        // example "0905".
        long stamp = Long.parseLong(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
        String timeStamp = sdf.format(new Date(stamp));
        return timeStamp;
    }

    public static String getTimeYYYYMMDDHHmmss(long l) {
        // This format uses slashes, unlike the dash formats above.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date(l);
        String strDate = format.format(date);
        return strDate;
    }

}
