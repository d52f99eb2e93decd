/*
 * Static, stateless text helpers used across the app: number formatting with fixed separators,
 * zero padding, conversion between day-first and year-first date strings, Spanish short date
 * labels, a streaming JSON syntax check, list joining, capitalization, Base64 encoding of bitmaps,
 * accent-stripping normalization and word-set similarity. Overloads pass their defaults down to
 * one full form: f2n goes through fillLeftZeros to fillLeft, the bitmap2Base64 forms end in the
 * four-argument one, and isJsonValid wraps its input as a String, then a Reader, then a
 * JsonReader. toFirstUpper is reused by getName and getShortDate, and join is reused by
 * cleanParagraphs.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Str {

    /**
     * Builds a DecimalFormat pattern with exactly dp fraction digits and comma grouping. The
     * symbols are fixed, so the output does not follow the device locale. For example,
     * format(1234.5, 2) uses "###,##0.00" and gives "1,234.50". The value must be something
     * DecimalFormat can format, such as a Number.
     */
    public static String format(Object number, int dp) {
        String z = "";
        for (int i = 0; i < dp; i++) {
            z += "0";
        }
        // With dp 0 the pattern has no "." and no fraction digits are shown.
        String pattern = dp > 0 ? "###,##0." + z : "###,##0";
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator('.');
        simbolos.setGroupingSeparator(',');
        DecimalFormat formato = new DecimalFormat(pattern, simbolos);
        return formato.format(number);
    }

    /**
     * Same as format but without grouping, so the result has no commas and can be parsed back
     * directly. For example, mFormat(1234.5, 2) uses "0.00" and gives "1234.50".
     */
    public static String mFormat(Object number, int dp) {
        String z = "";
        for (int i = 0; i < dp; i++) {
            z += "0";
        }
        String pattern = dp > 0 ? "0." + z : "0";
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator('.');
        DecimalFormat formato = new DecimalFormat(pattern, simbolos);
        return formato.format(number);
    }

    /**
     * Commas are removed first so that grouped text from format parses: "1,234.50" gives 1234.5.
     * On malformed text the error is logged and 0 is returned, so a result of 0 can mean either
     * zero or bad input.
     */
    public static float toFloat(String val) {
        float n = 0;
        try {
            n = Float.parseFloat(val.replace(",", ""));
        } catch (NumberFormatException e) {
            Log.e("NumberFormatException", e.getMessage());
        }
        return n;
    }

    /**
     * Prepends s once for each character that val is short of l, so the count assumes s is one
     * character long. fillLeft("7", "0", 3) gives "007", and a val already l or more characters
     * long comes back unchanged because the loop count is zero or negative.
     */
    public static String fillLeft(String val, String s, int l) {
        int n = l - val.length();
        for (int i = 0; i < n; i++) {
            val = s + val;
        }
        return val;
    }

    public static String fillLeftZeros(int val, int l) {
        return fillLeftZeros(String.valueOf(val), l);
    }

    public static String fillLeftZeros(String val, int l) {
        return fillLeft(val, "0", l);
    }

    /**
     * Two-digit padding used by getDate for day, month, hour, minute and second: 5 becomes "05",
     * while 12 stays "12".
     */
    public static String f2n(String val) {
        return fillLeftZeros(val, 2);
    }

    public static String f2n(int val) {
        return f2n(String.valueOf(val));
    }

    public static String getDate() {
        return getDate(null, false);
    }

    public static String getDate(boolean dash) {
        return getDate(null, dash);
    }

    public static String getDate(String date) {
        return getDate(date, false);
    }

    /**
     * With a null date it formats the current time, as "yyyy-MM-dd HH:mm:ss" when dash is true or
     * as "dd/MM/yyyy HH:mm" otherwise. With a given date it reverses the order of the three date
     * fields and swaps the separator, so "yyyy-MM-dd" becomes "dd/MM/yyyy" and "dd/MM/yyyy"
     * becomes "yyyy-MM-dd". Applying it twice returns the original order.
     */
    public static String getDate(String date, boolean dash) {
        String iSep = "/", oSep = "/";
        String hrs = null;
        if (date == null) {
            Calendar currentDate = Calendar.getInstance();
            String dateNow = "";
            if (dash) {
                dateNow =
                        currentDate.get(Calendar.YEAR) + "-"
                        + f2n(currentDate.get(Calendar.MONTH) + 1) + "-"
                        + f2n(currentDate.get(Calendar.DATE)) + " "
                        + f2n(currentDate.get(Calendar.HOUR_OF_DAY)) + ":"
                        + f2n(currentDate.get(Calendar.MINUTE))+ ":"
                        + f2n(currentDate.get(Calendar.SECOND));
            } else {
                dateNow =
                        f2n(currentDate.get(Calendar.DATE)) + oSep
                        + f2n(currentDate.get(Calendar.MONTH) + 1) + oSep
                        + currentDate.get(Calendar.YEAR) + " "
                        + f2n(currentDate.get(Calendar.HOUR_OF_DAY)) + ":"
                        + f2n(currentDate.get(Calendar.MINUTE));
            }
            return dateNow;
        } else if (date.contains(" ")) {
            // Only the text before the first space is treated as the date and the next token as
            // the time. Any further space-separated tokens are dropped.
            String[] d = date.split(" ");
            date = d[0];
            hrs = d[1];
            if (hrs.length() > 5) {
                // Cuts a time such as "HH:mm:ss" down to "HH:mm".
                hrs = hrs.substring(0, 5);
            }
        }
        if (date.contains("-")) {
            iSep = "-";
        }
        // The output separator is always the opposite of the input one: "-" in gives "/" out, and
        // anything else is split on "/" and joined with "-".
        oSep = (iSep.equals("-")) ? "/" : "-";
        String[] parts = date.split(iSep);
        // The input needs three fields; fewer makes the index throw an
        // ArrayIndexOutOfBoundsException.
        return parts[2] + oSep + parts[1] + oSep + parts[0] + ((hrs != null) ? " " + hrs : "");
    }

    /**
     * Accepts "yyyy-MM-dd" or "dd/MM/yyyy" and returns the Calendar weekday constant, from 1 for
     * SUNDAY to 7 for SATURDAY.
     */
    public static int getDayOfWeek(String date) {
        String sep = "-";
        if (!date.contains(sep)) {
            sep = "/";
        }
        String[] dateArry = date.split(sep);
        int d,m,y;
        if (sep.equals("/")) {
            d = Integer.parseInt(dateArry[0]);
            m = Integer.parseInt(dateArry[1]) - 1;
            y = Integer.parseInt(dateArry[2]);
        } else {
            d = Integer.parseInt(dateArry[2]);
            m = Integer.parseInt(dateArry[1]) - 1;
            y = Integer.parseInt(dateArry[0]);
        }
        // Starts from the current instant and overwrites only year, month and day, so the leftover
        // time of day does not change the weekday.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.YEAR, y);
        currentDate.set(Calendar.MONTH, m);
        currentDate.set(Calendar.DAY_OF_MONTH, d);
        return currentDate.get(Calendar.DAY_OF_WEEK);
    }

    public static String getShortDate(String date) {
        // The pattern needs two-digit day and month separated by "-", so "5-3-2024" throws a
        // DateTimeParseException.
        LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        Locale locale = new Locale.Builder().setLanguage("es").setRegion("ES").build();
        // Names come from a Spanish locale, are capitalized, then cut to three letters, which also
        // drops any trailing period the locale's short form carries before the format adds its
        // own. The result has the shape "Abc. d Abc. yyyy".
        String day       = toFirstUpper(localDate.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale)).substring(0, 3);
        String month     = toFirstUpper(localDate.getMonth().getDisplayName(TextStyle.SHORT, locale)).substring(0, 3);
        int mday         = localDate.getDayOfMonth();
        int year         = localDate.getYear();
        return String.format(locale, "%s. %d %s. %d", day, mday, month, year);
    }

    public static String URLEncode(String url) {
        try {
            // Form encoding, so a space becomes "+". UTF-8 is always supported, so the checked
            // exception is only rewrapped.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // Prefixes the document type and inserts a hyphen before the last seven characters
    public static String getDoc(String doctype, String doc) {
        // The document must have at least seven characters, or substring throws. For example,
        // getDoc("T", "ABCDEFGHIJ") gives "T:ABC-DEFGHIJ".
        int lastSevenStart = doc.length() - 7;
        return doctype + ":" + doc.substring(0, lastSevenStart) + "-" + doc.substring(lastSevenStart);
    }

    public static boolean isJsonValid(String json)
    {
        // Null and empty strings are rejected before any parsing.
        return json != null && !"".equals(json) && isJsonValid(new StringReader(json));
    }

    private static boolean isJsonValid(Reader stringReader) {
        if(stringReader == null) {
            return false;
        }

        return isJsonValid(new JsonReader(stringReader));
    }

    /**
     * Walks every token with Android's JsonReader without building values. A syntax error surfaces
     * as an IOException from peek or from the consuming call and yields false. Reaching
     * END_DOCUMENT yields true.
     */
    private static boolean isJsonValid(JsonReader reader) {
        try {
            while(true) {
                JsonToken token = reader.peek();
                if(token == JsonToken.END_DOCUMENT || token == null) {
                    break;
                }
                switch (token) {
                    case BEGIN_ARRAY:
                        reader.beginArray();
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        break;
                    case BEGIN_OBJECT:
                        reader.beginObject();
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        break;
                    case NAME:
                        reader.nextName();
                        break;
                    case STRING:
                    case NUMBER:
                    case BOOLEAN:
                    case NULL:
                        reader.skipValue();
                        break;
                    case END_DOCUMENT:
                        break;
                    default:
                        throw new AssertionError(token);
                }
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    public static String join(List<?> list) {
        return join(list, ",");
    }

    public static String join(List<?> list, String s) {
        // The element type is taken from the first element only. A String list is joined directly,
        // and an Integer list is converted with String.valueOf. An empty list, or one whose first
        // element is of any other type, gives "". For example, [1, 2, 3] with "-" gives "1-2-3".
        if (!list.isEmpty()) {
            Object o = list.get(0);
            if (o instanceof String)
                return String.join(s, (Iterable<? extends CharSequence>) list);
            else if (o instanceof Integer) {
                return list.stream().map(item -> String.valueOf(item)).collect(Collectors.joining(s));
            }
        }
        return "";
    }

    public static String join(String[] list, String s) {
        return String.join(s, list);
    }

    /**
     * Uppercases the first character and lowercases the rest, so "hELLO" becomes "Hello". Null and
     * "" are returned unchanged.
     */
    public static String toFirstUpper(String text) {
        if (isVoid(text) || text.isEmpty()) {
            return text;
        }
        String first = text.substring(0, 1).toUpperCase();
        String rest = (text.length() > 1) ? text.substring(1).toLowerCase() : "";
        return first + rest;
    }

    public static String getName(String value) {
        // Whitespace runs are collapsed before splitting, and only the first two words are kept
        // and capitalized. For example, "first  SECOND third" gives "First Second".
        String[] txt = value.replaceAll("\\s+", " ").split(" ");
        if (txt.length > 0) {
            String name1 = Str.toFirstUpper(txt[0]);
            return  (txt.length > 1) ? name1 + " " + Str.toFirstUpper(txt[1]) : name1;
        }
        return "";
    }

    public static String ifNull(String text) {
        return ifNull(text, "");
    }

    public static String ifNull(String text, String replaceBy) {
        return (text == null) ? replaceBy : text;
    }

    /**
     * Defaults to PNG at quality 100. PNG is lossless, so Bitmap.compress ignores the quality
     * value for that format.
     */
    public static String bitmap2Base64(Bitmap bitmap) {
        return bitmap2Base64(bitmap, 100);
    }

    public static String bitmap2Base64(Bitmap bitmap, int quality) {
        return bitmap2Base64(bitmap, Bitmap.CompressFormat.PNG, quality);
    }

    public static String bitmap2Base64(Bitmap bitmap, Bitmap.CompressFormat format) {
        return bitmap2Base64(bitmap, format, 100);
    }

    public static String bitmap2Base64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Writes the encoded image into memory. NO_WRAP keeps the Base64 text on one line with no
        // newline characters, as needed for JSON or URL payloads.
        bitmap.compress(format, quality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    public static boolean isVoid(String text) {
        return (text == null) || text.equals("");
    }

    /**
     * The scale is densityDpi divided by the 160 dpi baseline. At 480 dpi, 10 dp gives 30 px. The
     * result is truncated toward zero.
     */
    public static int dp2px(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dp * scale);
    }

    /**
     * Lowercases only the first character: "UserName" becomes "userName". An empty string throws.
     */
    public static String ulFirst(String name) {
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm" with an optional seconds part and builds "Abc. dd Abc. hh:mm am".
     * Dater.days is indexed by the 1-based DAY_OF_WEEK value and Dater.months by the 0-based
     * month. The day number is copied from the input text as written.
     */
    public static String getCompleteFormat(String date) {
        String[] frags = date.split(" ");
        String[] date1 = frags[0].split("-");
        String[] time = frags[1].split(":");

        int year  = Integer.parseInt(date1[0]);
        int month  = Integer.parseInt(date1[1]) - 1;
        int day   = Integer.parseInt(date1[2]);
        int hour = Integer.parseInt(time[0]);
        int minute = Integer.parseInt(time[1]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // "hh" is the 12-hour clock (01 to 12), so the am/pm suffix added from Calendar.AM_PM is
        // what tells morning from afternoon.
        SimpleDateFormat sdfHr = new SimpleDateFormat("hh:mm");
        String hr = sdfHr.format(calendar.getTime());
        String ap = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? hr + " am" : hr + " pm";
        return Dater.days.get(dayOfWeek).substring(0, 3) + ". " + date1[2] + " " + Dater.months.get(month).substring(0, 3) + ". " + ap;
    }

    public static String normalize(String t) {
        if(t == null) {
            return "";
        }
        // Lowercases first, then NFD splits each accented letter into a base letter plus a
        // combining mark so the marks can be stripped. For example, "  Canción, Ñandú! " gives
        // "cancion nandu".
        t = t.toLowerCase();
        return Normalizer.normalize(t, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "") // sin diacríticos
                .replaceAll("[^\\w\\s]", "")                         // sin signos de puntuación
                .replaceAll("\\s+", " ")                             // sin espacios repetidos
                .trim();
    }

    /**
     * Compares two texts as sets of lowercase words and returns the intersection size divided by
     * the union size, from 0.0 to 1.0. For example, "a b c" and "B c d" share {b, c} out of {a, b,
     * c, d}, giving 2 / 4 = 0.5. Repeated words count once.
     */
    public static double getJaccardIndex(String str1, String str2) {
        str1 = str1.replaceAll("\\s+", " ");
        str2 = str2.replaceAll("\\s+", " ");
        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();
        Set<String> set1 = new HashSet<>(Arrays.asList(str1.split("\\s+")));
        Set<String> set2 = new HashSet<>(Arrays.asList(str2.split("\\s+")));
        Set<String> interseccion = new HashSet<>(set1);
        interseccion.retainAll(set2);
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);
        if (union.isEmpty()) {
            return 0.0;
        }
        return (double) interseccion.size() / (double) union.size();
    }

    public static boolean isMobile(String number) {
        // Exactly nine digits, the first being 9. Spaces, a leading "+" or a country prefix make
        // it fail.
        String pattern = "^9\\d{8}$";
        return number != null && number.matches(pattern);
    }

    public static String cleanHTML(String html) {
        // Deletes everything from each "<" to the next ">". Entities such as "&amp;" are left as
        // they are.
        return html.replaceAll("<[^>]*>", "");
    }

    public static String cleanParagraphs(String html) {
        List<String> paragraphs = new ArrayList<>();
        // Case-insensitive and non-greedy, so each <p ...>...</p> is captured on its own. "." does
        // not cross line breaks here, so a paragraph spanning lines is not captured. Text outside
        // paragraphs is dropped.
        Pattern pattern = Pattern.compile("(?i)<p[^>]*>(.*?)</p>");
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            paragraphs.add(matcher.group(1).trim());
        }
        // For example, "<p>a</p><P class=x> b </P>" gives "a<br>b". With no paragraphs, join
        // receives an empty list and returns "".
        return Str.join(paragraphs, "<br>");
    }
}
