/*
 * Turns loosely formatted numeric strings into BigDecimal and offers arithmetic, comparison, range
 * and conversion helpers on top. Most String entry points go through creatBigDecimal, which turns
 * anything unparsable into zero, so bad input does not throw there but counts as 0. The double and
 * float overloads differ from each other: some use the exact binary value and some go through
 * Double.toString, which changes the result.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import io.netty.util.internal.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Utils for BigDecimal
 * 工具辅助类
 *
 */
public final class BigDecimalUtils {
    private static final Pattern PATTERN = Pattern.compile("-?[0-9]+\\.?[0-9]*");

    /**
     * Only plain spaces are removed, so " 1 2.5 " becomes "12.5". Null or empty input skips that
     * step, fails isNumber and becomes "0". Strings such as "NaN", "Infinity" or "1.5f" pass
     * isNumber, because Double.parseDouble accepts them, but BigDecimal rejects them, so the catch
     * returns ZERO.
     */
    public static BigDecimal creatBigDecimal(String str) {
        if (!StringUtil.isNullOrEmpty(str)) {
            str = str.replace(" ", "");
        }
        if (!isNumber(str)) {
            str = "0";
        }
        try {
            return new BigDecimal(str.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Uses the exact binary value of the double, so 0.1 becomes
     * 0.1000000000000000055511151231257827021181583404541015625, unlike compare(double, double),
     * which goes through Double.toString.
     */
    public static BigDecimal creatBigDecimal(double num) {
        return new BigDecimal(num);
    }

    /**
     * The float is widened to double and its exact binary value is kept, so 0.1f does not become
     * 0.1.
     */
    public static BigDecimal creatBigDecimal(float num) {
        return new BigDecimal(num);
    }

    public static BigDecimal creatBigDecimal(int num) {
        return new BigDecimal(num);
    }

    public static BigDecimal creatBigDecimal(long num) {
        return new BigDecimal(num);
    }

    /**
     * value 去掉小数点后面的.00
     */
    public static String changeString(String value) {

        // Null or empty input returns "" rather than the input.
        String a = "";
        if (TextUtils.isEmpty(value)) {
            return a;
        }
        // "12.00" becomes "12" and "12.50" becomes "12.5". "12.5" is unchanged because it has no
        // trailing zero. "1.2.0" splits into three parts and is left as it is.
        if (value.contains(".")) {
            String[] split = value.split("\\.");
            if (split.length == 2) {
                if (split[1].matches("0+")) {
                    value = split[0];
                } else if (split[1].endsWith("0")) {
                    value = split[0] + "." + split[1].replaceAll("0+$", "");
                    if (value.endsWith(".")) {
                        value = value.replace(".", "");
                    }
                }
            }
        }
        return value;
    }

    /***
     * num1 和num2 直接比较
     *
     * @return int -1 a < b 0 a = b 1 a > b
     */
    public static int compare(double num1, double num2) {
        // Double.toString makes 0.1 compare as the decimal 0.1. compareTo ignores scale, so 2.0
        // and 2.00 give 0. NaN or infinite input throws NumberFormatException.
        BigDecimal n1 = new BigDecimal(Double.toString(num1));
        BigDecimal n2 = new BigDecimal(Double.toString(num2));
        return n1.compareTo(n2);
    }

    public static int compare(float num1, float num2) {
        // Compares exact binary values, unlike the double overload; a NaN or infinite float throws
        // NumberFormatException from the constructor.
        BigDecimal n1 = new BigDecimal(num1);
        BigDecimal n2 = new BigDecimal(num2);
        return compare(n1, n2);
    }

    public static int compare(String num1, String num2) {
        // Unparsable strings compare as zero, so "abc" against "0" returns 0.
        BigDecimal n1 = creatBigDecimal(num1);
        BigDecimal n2 = creatBigDecimal(num2);
        return compare(n1, n2);
    }

    public static int compare(BigDecimal n1, BigDecimal n2) {
        return n1.compareTo(n2);
    }


    /**
     * Both bounds are inclusive: "5" lies between "1" and "5". Nothing checks that min is at most
     * max, so reversed bounds always give false.
     */
    public static boolean isBetween(String values, String minNum, String maxNum) {
        BigDecimal bigDecimals = creatBigDecimal(values);
        BigDecimal bigDecimalMin = creatBigDecimal(minNum);
        BigDecimal bigDecimalMax = creatBigDecimal(maxNum);

        return bigDecimals.compareTo(bigDecimalMin) >= 0 && bigDecimals.compareTo(bigDecimalMax) <= 0;
    }


    public static boolean isBetween(BigDecimal value, String minNum, String maxNum) {
        BigDecimal bigDecimalMin = creatBigDecimal(minNum);
        BigDecimal bigDecimalMax = creatBigDecimal(maxNum);
        return value.compareTo(bigDecimalMin) >= 0 && value.compareTo(bigDecimalMax) <= 0;
    }

    /**
     * The bounds count as outside, so "1" against "1".."5" is true here and also true for
     * isBetween; this is not the negation of isBetween.
     */
    public static boolean isOutBetween(String values, String minNum, String maxNum) {
        BigDecimal bigDecimals = creatBigDecimal(values);
        BigDecimal bigDecimalMin = creatBigDecimal(minNum);
        BigDecimal bigDecimalMax = creatBigDecimal(maxNum);
        return bigDecimals.compareTo(bigDecimalMin) <= 0 || bigDecimals.compareTo(bigDecimalMax) >= 0;
    }


    /**
     * True only when the text form has two or more digits after the point. So 1.25 is true, while
     * 1.5 and 1.0 are false. Scientific forms such as "1.0E10" leave "0E10" after the point and
     * return true.
     */
    public static boolean isDecimal(double number) {
        String value = String.valueOf(number);
        if (value.contains(".")) {
            String[] split = value.split("\\.");
            if (split.length == 2) {
                if (split[1].length() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works on the raw text, so "1.50" is true because its trailing zero counts as a digit.
     */
    public static boolean isDecimal(String number) {
        String value = number;
        if (value.contains(".")) {
            String[] split = value.split("\\.");
            if (split.length == 2) {
                if (split[1].length() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses a different rule from the double overload: the digits after the point are parsed as an
     * int, which must be at least 1. So 1.5f gives 5 and true, and 2.0f gives false. For "1.0E10",
     * parseInt fails, the exception is caught and the result is false.
     */
    public static boolean isDecimal(float number) {
        try {
            String value = String.valueOf(number);
            if (value.contains(".")) {
                String[] split = value.split("\\.");
                if (split.length == 2) {
                    if (Integer.parseInt(split[1]) >= 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static BigDecimal add(BigDecimal value, BigDecimal addValue) {
        return value.add(addValue);
    }

    /**
     * Adds the exact binary values, so add(0.1, 0.2) is slightly above 0.3, not 0.3.
     */
    public static BigDecimal add(double value, double addValue) {
        BigDecimal bigDecimal1 = new BigDecimal(value);
        BigDecimal bigDecimal2 = new BigDecimal(addValue);
        return bigDecimal1.add(bigDecimal2);
    }

    public static String add(String value, String addValue) {
        BigDecimal bigDecimal = creatBigDecimal(value);
        BigDecimal addBigDecimal = creatBigDecimal(addValue);
        return bigDecimal.add(addBigDecimal).toString();
    }

    public static BigDecimal add(BigDecimal value, String addValue) {
        return value.add(creatBigDecimal(addValue));
    }

    public static BigDecimal sub(BigDecimal value, BigDecimal addValue) {
        return value.subtract(addValue);
    }

    public static BigDecimal sub(double value, double addValue) {
        BigDecimal bigDecimal1 = new BigDecimal(value);
        BigDecimal bigDecimal2 = new BigDecimal(addValue);
        return bigDecimal1.subtract(bigDecimal2);
    }

    public static BigDecimal sub(String value, String addValue) {
        // Rounds the difference to 2 places HALF_UP: "1.005" minus "0" gives 1.01, while sub2
        // returns "1.005".
        return creatBigDecimal(value).subtract(creatBigDecimal(addValue)).setScale(2, RoundingMode.HALF_UP);
    }

    public static String sub2(String value, String addValue) {
        return creatBigDecimal(value).subtract(creatBigDecimal(addValue)).toString();
    }

    public static BigDecimal sub(BigDecimal value, String addValue) {
        return value.subtract(creatBigDecimal(addValue));
    }

    public static BigDecimal sub(BigDecimal value, int addValue) {
        return value.subtract(creatBigDecimal(addValue));
    }

    public static BigDecimal multiply(BigDecimal value, BigDecimal addValue) {
        return value.multiply(addValue);
    }

    /**
     * Going through Double.toString makes multiply(0.1, 3) return 0.3 instead of
     * 0.30000000000000004.
     */
    public static Double multiply(double value, double addValue) {
        BigDecimal bigDecimal1 = new BigDecimal(Double.toString(value));
        BigDecimal bigDecimal2 = new BigDecimal(Double.toString(addValue));
        return bigDecimal1.multiply(bigDecimal2).doubleValue();
    }

    public static BigDecimal multiply(String value, String addValue) {
        return creatBigDecimal(value).multiply(creatBigDecimal(addValue));
    }

    /**
     * @param value1 被除数
     * @param value2 除数
     */
    public static BigDecimal divide(BigDecimal value1, BigDecimal value2) {
        // A zero divisor is rejected here before BigDecimal sees it.
        if (value2.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }

        // Unscaled division throws ArithmeticException when the quotient does not terminate, for
        // example 1 divided by 3.
        return value1.divide(value2);
    }

    /**
     * A zero divisor is reported as the checked IllegalAccessException, so callers must catch it.
     * Quotients are rounded HALF_UP to 10 places: 1/3 gives 0.3333333333.
     */
    public static Double divide(double value1, double value2) throws IllegalAccessException {
        BigDecimal bigDecimal1 = new BigDecimal(Double.toString(value1));
        BigDecimal bigDecimal2 = new BigDecimal(Double.toString(value2));
        if (bigDecimal2.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalAccessException("The scale must be a positive integer or zero");
        }
        return bigDecimal1.divide(bigDecimal2, 10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * @param value1 被除数
     * @param value2 除数
     * @throws IllegalAccessException
     */
    public static BigDecimal divide(String value1, String value2) throws
            IllegalAccessException {

        // An unparsable divisor becomes zero and so reaches the exception below.
        BigDecimal bigDecimal1 = creatBigDecimal(value1);
        BigDecimal bigDecimal2 = creatBigDecimal(value2);

        if (bigDecimal2.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalAccessException("The scale must be a positive integer or zero");
        }

        return bigDecimal1.divide(bigDecimal2, 10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Returns the truncated integer quotient and the remainder: "7" and "2" give [3, 1]. A zero
     * divisor throws ArithmeticException from BigDecimal.
     */
    public static BigDecimal[] divideAndRemainder(String value, String addValue) {
        return creatBigDecimal(value).divideAndRemainder(creatBigDecimal(addValue));
    }

    public static BigDecimal[] divideAndRemainder(BigDecimal value, String addValue) {
        return value.divideAndRemainder(creatBigDecimal(addValue));
    }

    /**
     * Drops the fraction and keeps only the low bits on overflow, so "3.9" gives 3 and unparsable
     * text gives 0. In the same way, byteValue("300") gives 44.
     */
    public static int intValue(String value) {
        return creatBigDecimal(value).intValue();
    }

    public static long longValue(String value) {
        return creatBigDecimal(value).longValue();
    }

    public static short shortValue(String value) {
        return creatBigDecimal(value).shortValue();
    }

    public static byte byteValue(String value) {
        return creatBigDecimal(value).byteValue();
    }

    public static double doubleValue(String value) {
        return creatBigDecimal(value).doubleValue();
    }

    public static float floatValue(String value) {
        return creatBigDecimal(value).floatValue();
    }

    /**
     * Accepts anything Double.parseDouble accepts after trimming, including exponents, "NaN" and
     * "Infinity".
     */
    public static boolean isNumber(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            String temp = str.trim();
            Double.parseDouble(temp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
