package com.jalrilin.infinity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Mixture of general utility methods.
 */
public abstract class Utils {

    // Constants

    /**
     * Common character constants.
     */
    public static final String ENDLINE = "\n";
    public static final String COMMA = ",";
    public static final String COMMENT = "#";
    public static final String EQUALS = "=";

    /**
     * Programmer friendly millisecond time period constants.
     */
    public static final long MS_ONE_SECOND = 1000;
    public static final long MS_ONE_MINUTE = 60 * MS_ONE_SECOND;
    public static final long MS_ONE_HOUR = 60 * MS_ONE_MINUTE;
    public static final long MS_ONE_DAY = 24 * MS_ONE_HOUR;

    /**
     * Does the argument number evenly divide by 2.
     * @param n
     * @return
     */
    public static boolean isEven(int n) {

        return n % 2 == 0;
    }

    /**
     * Returns the english name of the ordinal suffix appropriate for the argument calendar day.
     * @param day
     * @return
     */
    public static String getOrdinalSuffix(int day) {

        final int remainder100 = day % 100;
        final int remainder10 = day % 10;

        if (remainder100 - remainder10 == 10) {
            return "th";
        }

        switch (remainder10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Helpful shortcut method for creating a list.
     * @param entries
     * @return
     */
    public static List<String> createList(String... entries) {

        final List<String> list = new ArrayList<>();

        for (String s : entries) {
            list.add(s);
        }

        return list;
    }

    /**
     * Find the first entry in the argument collection that has the given name.
     * Assumes the entries have a <code>toString</code> method returning just their name.
     * @param list
     * @param name
     * @return
     */
    public static <T> T find(Collection<T> list, String name) {

        for (T entry : list) {

            if (entry.toString().equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Determine whether an entry with the argument name exists within the specified collection.
     * @param list
     * @param name
     * @return
     */
    public static boolean contains(Collection<?> list, String name) {

        for (Object entry : list) {

            if (entry.toString().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combine an array of lists into one target list.
     * @param target
     * @param lists
     * @return
     */
    public static <T> ArrayList<T> combine(ArrayList<T> target, List<Collection<T>> lists) {

        for (Collection<T> list : lists) {
            target.addAll(list);
        }

        return target;
    }

    /**
     * Combine a list of elements into a target array list. Handles duplicates.
     * @param target
     * @param elements
     * @return
     */
    public static <T> ArrayList<T> combineWithoutDuplicates(ArrayList<T> target, Collection<T> elements) {

        for (T e : elements) {

            if (!target.contains(e)) {
                target.add(e);
            }
        }

        return target;
    }

    /**
     * Helpful shortcut method for creating a hash map.
     * @param entries
     * @return
     */
    public static HashMap<String, String> toHashMap(String... entries) throws Exception {

        final HashMap<String, String> map = new HashMap<>();

        for (int i = 0; i < entries.length - 1; i += 2) {

            map.put(entries[i], entries[i + 1]);
        }

        return map;
    }

    /**
     * Does the first argument equal the second one safely (handles nulls).
     * @param o1
     * @param o2
     * @return
     */
    public static boolean nullSafeEquals(Object o1, Object o2) {

        boolean equals = false;

        if (o1 == null) {
            if (o2 == null) {
                equals = true;
            }
        }

        else if (o2 != null) {
            equals = o1.equals(o2);
        }

        return equals;
    }

    /**
     * Returns a human friendly description of the argument time period drawn from a millisecond quantity.
     * @param ms
     * @return
     */
    public static String getTimeString(long ms) {
        return getTimeString(ms, false);
    }

    /**
     * Returns a human friendly description of the argument time period drawn from a millisecond quantity.
     * @param ms
     * @return
     */
    public static String getTimeString(long ms, boolean includeMilliseconds) {
        return getTimeString(ms, includeMilliseconds, false, true);
    }

    /**
     * Returns a human friendly description of the argument time period drawn from a millisecond quantity.
     * @param ms
     * @param includeMilliseconds
     * @param includeSeconds
     * @param fullWords whether units are written as words rather than single letters
     * @return
     */
    public static String getTimeString(long ms, boolean includeMilliseconds, boolean includeSeconds, boolean fullWords) {

        if (!includeSeconds && !includeMilliseconds && ms < MS_ONE_MINUTE) {
            return "< 1" + (fullWords ? " minute " : "m");
        } else if (!includeMilliseconds && ms < MS_ONE_SECOND) {
            return "0s";
        } else if (includeMilliseconds && ms == 0) {
            return ms + "ms";
        }

        final StringBuilder builder = new StringBuilder();

        if (ms >= MS_ONE_DAY) {

            long days = ms / MS_ONE_DAY;

            builder.append(days).append(fullWords ? " day" + (days > 1 ? "s" : "") + " " : "d" + " ");

            ms %= MS_ONE_DAY;
        }

        if (ms >= MS_ONE_HOUR) {

            long hours = ms / MS_ONE_HOUR;

            builder.append(hours).append(fullWords ? " hour" + (hours > 1 ? "s" : "") + " " : "h" + " ");

            ms %= MS_ONE_HOUR;
        }

        if (ms >= MS_ONE_MINUTE) {

            long minutes = ms / MS_ONE_MINUTE;

            builder.append(minutes).append(fullWords ? " minute" + (minutes > 1 ? "s" : "") + " " : "m");

            ms %= MS_ONE_MINUTE;

            if (!fullWords && ((includeSeconds && ms >= MS_ONE_SECOND) || (includeMilliseconds && ms > 0))) {
                builder.append(" ");
            }
        }

        if (includeSeconds && ms >= MS_ONE_SECOND) {

            long seconds = ms / MS_ONE_SECOND;

            builder.append(seconds).append(fullWords ? " second" + (seconds > 1 ? "s" : "") : "s");

            ms %= MS_ONE_SECOND;

            if (includeMilliseconds && ms > 0) {
                builder.append(" ");
            }
        }

        if (includeMilliseconds && ms > 0) {
            builder.append(ms).append(" " + "ms");
        }

        return builder.toString();
    }

    /**
     * Determine whether the argument calendar year is a leap year.
     * @param year
     * @return
     */
    public static boolean isLeapYear(int year) {

        if (year % 4 == 0) {
            if (year % 100 == 0) {
                return year % 400 == 0;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the last day number given a month and year. <code>month</code> starts at 0.
     * @param month
     * @param year
     * @return
     */
    public static int getLastDayOfMonth(int month, int year) {

        if (month == 1) {
            return isLeapYear(year) ? 29 : 28;
        } else if (month == 3 || month == 5 || month == 8 || month == 10) {
            return 30;
        } else {
            return 31;
        }
    }

    /**
     * Prints array to string separated by the delimiter.
     * @param delimiter
     * @param array
     * @return
     */
    public static String printArray(String delimiter, Collection<?> array) {

        if (array == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();

        int i = 0;

        for (Object o : array) {

            buffer.append(o);

            if (i < array.size() - 1) {
                buffer.append(delimiter);
            }

            i++;
        }

        return buffer.toString();
    }

    /**
     * Prints array to string separated by the delimiter.
     * @param delimiter
     * @param array
     * @return
     */
    public static String printArray(String delimiter, Set<?> array) {

        if (array == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();

        int i = 0;

        for (Object o : array) {

            buffer.append(o);

            if (i < array.size() - 1) {
                buffer.append(delimiter);
            }

            i++;
        }

        return buffer.toString();
    }

    /**
     * Prints array to string separated by the delimiter.
     * @param delimiter
     * @param array
     * @return
     */
    public static String printArray(String delimiter, List<?> array) {

        if (array == null) {
            return "";
        }

        return printArray(delimiter, array, 0, array.size());
    }

    /**
     * Prints array to string separated by the delimiter.
     * @param delimiter
     * @param array
     * @return
     */
    public static String printArray(String delimiter, List<?> array, int start, int end) {

        if (array == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();

        for (int i = start; i < end && i < array.size(); i++) {

            buffer.append(array.get(i));

            if (i < end - 1 && i < array.size() - 1) {
                buffer.append(delimiter);
            }
        }

        return buffer.toString();
    }

    /**
     * Prints array to string separated by the delimiter.
     * @param delimiter
     * @param array
     * @return
     */
    public static String printArray(String delimiter, Object[] array) {

        if (array == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < array.length; i++) {

            buffer.append(array[i]);

            if (i < array.length - 1) {
                buffer.append(delimiter);
            }
        }

        return buffer.toString();
    }

    /**
     * Prints array to string separated by the delimiter.
     * @param delimiter
     * @param array
     * @return
     */
    public static String printArray(String delimiter, String... array) {

        if (array == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < array.length; i++) {

            buffer.append(array[i]);

            if (i < array.length - 1) {
                buffer.append(delimiter);
            }
        }

        return buffer.toString();
    }

    public static String printThrowable(Throwable t) {
        return printThrowable(t, ENDLINE);
    }

    public static String printThrowable(Throwable t, String lineSeparator) {
        final StringBuilder builder = new StringBuilder();
        printThrowable(t, builder, lineSeparator);
        return builder.toString();
    }

    private static void printThrowable(Throwable t, StringBuilder builder, String lineSeparator) {

        builder.append(t.getClass().getName()).append(": ");

        if (t.getMessage() != null) {
            builder.append(t.getMessage());
        }

        builder.append(lineSeparator);

        for (StackTraceElement e : t.getStackTrace()) {
            builder.append("\tat ").append(e.getClassName()).append(".").append(e.getMethodName()).append("(").append(e.getFileName()).append(":").append(e.getLineNumber()).append(")").append(lineSeparator);
        }

        if (t.getCause() != null) {
            builder.append("Caused by").append(lineSeparator);
            printThrowable(t.getCause(), builder, lineSeparator);
        }
    }

    /**
     * Get the difference between two floats.
     * @param f1
     * @param f2
     * @return
     */
    public static float getDifference(float f1, float f2) {

        return f1 > f2 ? f1 - f2 : f2 - f1;
    }

    /**
     * Get the difference between two integers.
     * @param i1
     * @param i2
     * @return
     */
    public static int getDifference(int i1, int i2) {

        return i1 > i2 ? i1 - i2 : i2 - i1;
    }
}
