/*
 * Builds user-facing text for ages, durations, download progress, file sizes and clock-style
 * lengths, taking every unit word, suffix and separator from the Context's string resources. Each
 * protected entry point creates a StringBuffer and hands it to private helpers that append in
 * place, which is how formatTimestampAndDuration chains the age and the length into one string.
 * Timestamps are seconds since the epoch and are measured against the current clock. Sizes use
 * binary units of 1024.
 */
package com.google.android.apps.listen;

import android.content.Context;
import android.util.Log;

/**
 * UI utility class for formatting Strings for use by the package's
 * user interface.
 *
 */
class StringFormatUtils {

  private static final String TAG = "Listen";

  /**
   * Each unit is 1024 times the one before it, so GB is 1073741824, which still fits in an int.
   */
  private static final int KB = 1024;
  private static final int MB = 1024 * KB;
  private static final int GB = 1024 * MB;

  private StringFormatUtils() {
  }

  /**
   * format a timestamp and duration pair
   */
  protected static String formatTimestampAndDuration(long timestamp, int duration,
      Context context) {
    StringBuffer sb = new StringBuffer(64);
    formatTimestamp(sb, timestamp, context);
    // A duration of zero or less drops the separator, the length and the suffix together, leaving
    // only the age. As a result, formatDuration's negative branch is never reached from here.
    if (duration > 0) {
      sb.append(context.getString(R.string.date_and_duration_separator));
      formatDuration(sb, duration, context);
      sb.append(context.getString(R.string.date_and_duration_suffix));
    }
    return sb.toString();
  }

  /**
   * Duration is in seconds. Under an hour a single truncated unit is shown, e.g. 150 gives 2 mins.
   * From one to two hours it shows hours, the separator and zero-padded minutes, e.g. 4500 gives
   * 1, separator, 15. From two hours on it shows whole hours only, so 9000 gives 2 hours.
   */
  private static void formatDuration(StringBuffer sb, int duration, Context context) {
    if (duration < 0) {
      sb.append(context.getString(R.string.unknown_length));
    } else if (duration < 60) {
      sb.append(duration);
      sb.append(context.getString(R.string.seconds_suffix));
    } else if (duration < 3600) {
      int mins = duration / 60;
      sb.append(mins);
      sb.append(context.getString(R.string.mins_suffix));
    } else if (duration < 3600*2) {
      int hours = duration / 3600;
      int mins = (duration % 3600) / 60;
      sb.append(hours);
      sb.append(context.getString(R.string.hours_mins_separator));
      format02d(sb, mins);
    } else {
      int hours = duration / 3600;
      sb.append(hours);
      sb.append(context.getString(R.string.hours_suffix));
    }
  }

  /**
   * format the given timestamp as a string relative to now
   * eg. '29 mins ago' or '4 days ago'
   */
  protected static String formatTimestamp(long timestamp, Context context) {
    StringBuffer sb = new StringBuffer(32);
    formatTimestamp(sb, timestamp, context);
    return sb.toString();
  }

  private static void formatTimestamp(StringBuffer sb, long timestamp, Context context) {
    // Zero or negative means the age is unknown. A timestamp later than now gives a negative
    // elapsed time, which formatTime also reports as unknown.
    if (timestamp <= 0) {
      sb.append(context.getString(R.string.unknown_age));
    } else {
      long nowSecs = System.currentTimeMillis() / 1000L;
      formatTime(sb, nowSecs-timestamp, context);
    }
  }

  private static void formatTime(StringBuffer sb, long elapsedSecs, Context context) {
    if (elapsedSecs < 0) {
      sb.append(context.getString(R.string.unknown_age));
    } else if (elapsedSecs < 60) {
      sb.append(elapsedSecs);
      sb.append(context.getString(R.string.seconds_ago_suffix));
    } else if (elapsedSecs < 3600) {
      // Rounds to the nearest minute, so 3570 s shows as 60 mins ago, because that value is still
      // below the hour bucket.
      int num = Math.round((float)(elapsedSecs / 60.0));
      sb.append(num);
      sb.append(context.getString(R.string.mins_ago_suffix));
    } else if (elapsedSecs < 2*3600) {
      sb.append(context.getString(R.string.one_hour_ago));
    } else if (elapsedSecs < 24*3600) {
      // Rounded rather than truncated: 86000 s is 23.9 hours and shows as 24 hours ago.
      int num = Math.round((float)(elapsedSecs / 3600.0));
      sb.append(num);
      sb.append(context.getString(R.string.hours_ago_suffix));
    } else {
      // Days are rounded, so 1.4 days reads one day ago and 1.6 days reads 2 days ago. All later
      // buckets test this rounded value.
      float elapsedDays = elapsedSecs / (24*3600.0f);
      int roundedNumDays = Math.round(elapsedDays);
      if (roundedNumDays < 2) {
        sb.append(context.getString(R.string.one_day_ago));
      } else if (roundedNumDays < 7) {
        sb.append(roundedNumDays);
        sb.append(context.getString(R.string.days_ago_suffix));
      } else if (roundedNumDays < 28) {
        // Weeks are rounded from the rounded day count. Seven to 10 days give 1, which reads one
        // week ago; 11 days give 1.57, which rounds to 2 weeks; 27 days give 3.86, which rounds to
        // 4 weeks.
        int numWeeks = Math.round((float)(roundedNumDays / 7.0));
        if (numWeeks < 2) {
          sb.append(context.getString(R.string.one_week_ago));
        } else {
          sb.append(numWeeks);
          sb.append(context.getString(R.string.weeks_ago_suffix));
        }
      } else if (roundedNumDays < 33) {
        sb.append(context.getString(R.string.one_month_ago));
      } else {
        sb.append(context.getString(R.string.over_one_month_ago));
      }
    }
  }

  /**
   * Build a user-viewable string displaying the progress made by the
   * specified download.
   *
   * @param record the latest CacheRecord for the download
   * @param context the context used to look up string resources
   * @return a format: [progress] / [size] mb
   */
  protected static String formatDownloadProgress(CacheRecord record, Context context) {
    String status;
    switch (record.statusCode) {
    case ItemColumns.STATUS_UNKNOWN:
      status = "";
      break;
    case ItemColumns.STATUS_RESERVED:
    case ItemColumns.STATUS_ACTIVE:
      // An active or reserved download shows nothing until a size is expected or some bytes have
      // arrived.
      if (record.expectedBytes > 0 || record.receivedBytes != 0) {
        StringBuffer sb = new StringBuffer(64);
        // The float cast keeps the division fractional, and floor(x*100)/100 truncates to two
        // decimals of a megabyte. For example, 1572864 bytes gives 1.5.
        sb.append(Math.floor((float)record.receivedBytes / MB * 100) / 100);
        // The total is shown only while it is not below the received count. An expected size of 0
        // with bytes received therefore shows only the received amount.
        if (record.expectedBytes >= record.receivedBytes) {
          sb.append(context.getString(R.string.download_progress_separator));
          sb.append(Math.floor((float)record.expectedBytes / MB * 100) / 100);
        }
        sb.append(context.getString(R.string.mbytes_suffix));
        status = sb.toString();
      } else {
        status = "";
      }
      break;
    case ItemColumns.STATUS_WAITING:
      status = context.getString(R.string.download_waiting);
      break;
    case ItemColumns.STATUS_PAUSED:
      status = context.getString(R.string.download_paused);
      break;
    case ItemColumns.STATUS_COMPLETE:
      StringBuffer sb = new StringBuffer(64);
      // Completed downloads show their final size in the best-fitting unit instead of a progress
      // pair.
      formatFileSize(sb, record.receivedBytes, context);
      status = sb.toString();
      break;
    case ItemColumns.STATUS_REMOVED:
      status = context.getString(R.string.download_removed);
      break;
    case ItemColumns.STATUS_ERROR:
      if (record.errorMessage == null) {
        status = context.getString(R.string.error);
      } else {
        StringBuilder buff = new StringBuilder(128);
        buff.append(context.getString(R.string.error));
        buff.append(" (");
        buff.append(record.errorMessage);
        buff.append(")");
        status = buff.toString();
      }
      break;
    default:
      // An unrecognised status code is logged and yields an empty string rather than failing.
      Log.w(TAG, "could not format download progress");
      status = "";
    }

    return status;
  }

  /**
   * A negative size is shown as streaming. Each unit truncates rather than rounds: KB keeps one
   * decimal and MB and GB keep two. For example, 1536 bytes gives 1.5 KB and 5000 bytes gives 4.8
   * KB.
   */
  private static void formatFileSize(StringBuffer sb, long size, Context context) {
    float f = (float)size;
    if (size < 0L) {
      sb.append(context.getString(R.string.streaming));
    } else if (size < KB) {
      sb.append(size);
      sb.append(context.getString(R.string.bytes_suffix));
    } else if (size < MB) {
      sb.append(Math.floor((f / KB) * 10) / 10);
      sb.append(context.getString(R.string.kbytes_suffix));
    } else if (size < GB) {
      sb.append(Math.floor((f / MB) * 100) / 100);
      sb.append(context.getString(R.string.mbytes_suffix));
    } else {
      sb.append(Math.floor((f / GB) * 100) / 100);
      sb.append(context.getString(R.string.gbytes_suffix));
    }
  }

  /**
   * Pads a single digit with a leading zero, so 5 becomes 05. Values of 10 and above, and
   * negatives, are appended unchanged.
   */
  private static void format02d(StringBuffer sb, int number) {
    if (number < 10) {
      sb.append('0');
    }
      sb.append(number);
  }

  /**
   * Format duration in seconds into an H:MM:SS or MM:SS string.
   * e.g. 500s --> '8:20'
   */
  protected static String formatSeconds(int durationSeconds) {
    // Negative input yields an empty string. For example, 3725 s splits into 1 hour, 2 minutes and
    // 5 seconds, giving 1:02:05.
    String res;
    if (durationSeconds < 0) {
      res = "";
    } else {
      StringBuffer sb = new StringBuffer(15);
      if (durationSeconds < 3600) {
        // mm:ss
        sb.append(durationSeconds / 60);
        sb.append(':');
        format02d(sb, durationSeconds % 60);
        res = sb.toString();
      } else {
        // hh:mm:ss
        sb.append(durationSeconds / 3600);
        sb.append(':');
        format02d(sb, (durationSeconds % 3600) / 60);
        sb.append(':');
        format02d(sb, durationSeconds % 60);
        res = sb.toString();
      }
    }
    return res;
  }
}
