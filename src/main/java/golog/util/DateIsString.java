package golog.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期的字符串表示。
 */
public class DateIsString {

    /**
     * @param date java日期。
     * @return {@code yyyy-MM-dd HH:mm:ss}，时间部分为零时为 {@code yyyy-MM-dd}。
     */
    public static String of(Date date) {
        return DateFormatUtils.format(date, date.getTime() == clearTimePart(date).getTime()
                ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * @param date java日期。
     * @return 当天的 00:00:00.000。
     */
    public static Date clearTimePart(Date date) {
        return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }
}
