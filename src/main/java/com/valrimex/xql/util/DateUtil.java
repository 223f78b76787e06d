/*
 * Date helpers for calendar-day differences, age, sign lookup, formatting, parsing and relative
 * time labels, using the device's default time zone and locale.
 */
package com.valrimex.xql.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 两个日期相差的天数（按日历日算，to在from之前为负数）
     */
    public static int getBetweenDays(Date from, Date to) {
        // Both ends are moved to local midnight first, so 23:00 one day and 01:00 the next are 1
        // day apart, not 0.
        long diff = startOfDay(to) - startOfDay(from);
        // Rounding keeps a 23-hour day at a daylight-saving change counting as 1 instead of
        // truncating to 0.
        return (int) Math.round((double) diff / DAY);
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 根据生日算周岁，没有生日为0
     */
    public static int getAgeByBirthday(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar bir = Calendar.getInstance();
        bir.setTime(birthday);
        int age = now.get(Calendar.YEAR) - bir.get(Calendar.YEAR);
        // Subtracts one while this year's birthday is still ahead: same month, birth day 15, today
        // day 10, year gap 24 gives 23.
        if (now.get(Calendar.MONTH) < bir.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == bir.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < bir.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * 星座
     *
     * @param month 月份，1-12
     * @param day   日
     */
    public static String getAstro(int month, int day) {
        String[] astro = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
                "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        // 每个月中换星座的那一天
        int[] arr = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        int index = month;
        // Month 3, day 10 is below arr[2] = 21 and takes index 2, while day 25 keeps index 3; a
        // month outside 1-12 throws on the lookup.
        if (day < arr[month - 1]) {
            index = month - 1;
        }
        return astro[index];
    }

    public static String dateFormate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期，解析不了返回null
     */
    public static Date parseStrDate(String str, String pattern) {
        try {
            // parse may stop at the end of a matching prefix and ignore trailing text; a null str
            // throws, which is not caught here.
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 距现在多久：刚刚、N分钟前、N小时前、N天前，30天以上显示日期；没有时间返回null
     */
    public static String getTime(Date date) {
        if (date == null) {
            return null;
        }
        // A date in the future gives a negative diff and gets the first label.
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            // Integer division truncates: 119 seconds shows 1 minute, and 47 hours falls to the
            // day branch as 1 day.
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return dateFormate(date, "yyyy-MM-dd");
    }
}
