/*
 * Holds per-operator tables of phone-number prefixes, each paired with the exact length a number
 * with that prefix must have, and checks a number against one operator's table. isValidFormat
 * first calls init, which rebuilds every static list, and then reduces the number to a
 * prefix/length pair with createFormat. It then tests whether that operator's list contains an
 * equal pair. For MPT the pair comes from scanning the table for an entry whose prefix and length
 * both match; for other operators it is the first three characters and the full length. Operator
 * keys outside the five constants pass without a check.
 */
package com.nhn.shwestream;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PhoneNumberDictionary {
    /**
     * Each list stays null until init runs, and every init call replaces it with a new instance,
     * so a reference taken earlier keeps the old list.
     */
    public static ArrayList<PhoneNumberFormat> mptPrefixes;
    public static ArrayList<PhoneNumberFormat> mptPhonePrefixes;
    public static ArrayList<PhoneNumberFormat> mecPhonePrefixes;
    public static ArrayList<PhoneNumberFormat> ooredooPrefixes;
    public static ArrayList<PhoneNumberFormat> telenorPrefixes;
    public static ArrayList<PhoneNumberFormat> cdmaPrefixes;

    /**
     * Keys compared with equals in isValidFormat and createFormat, so matching is case-sensitive.
     */
    public static final String OPERATOR_MPT = "mpt";
    public static final String OPERATOR_MEC = "mec";
    public static final String OPERATOR_CDMA = "cdma";
    public static final String OPERATOR_OOREDOO="om";
    public static final String OPERATOR_TELENOR = "tm";

    public static final String OPCODE_MPT="41401";
    public static final String OPCODE_MEC="41407";
    public static final String OPCODE_OOREDOO="41405";
    public static final String OPCODE_TELENOR="41406";

    public static final DateFormat SYS_DT_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Builds every list from scratch, so repeated calls do not pile up duplicate entries.
     */
    public static void init() {
        mptPhonePrefixes = new ArrayList<PhoneNumberFormat>();
        mptPrefixes = new ArrayList<PhoneNumberFormat>();
        mecPhonePrefixes = new ArrayList<PhoneNumberFormat>();
        ooredooPrefixes = new ArrayList<PhoneNumberFormat>();
        telenorPrefixes = new ArrayList<PhoneNumberFormat>();
        cdmaPrefixes = new ArrayList<PhoneNumberFormat>();

        mptPhonePrefixes.add(new PhoneNumberFormat("920", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("921", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("922", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("923", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("924", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("925", 9));
        // An entry pairs a prefix with one length, so prefixes 925 to 928 are listed twice, once
        // for 9 and once for 10 digits.
        mptPhonePrefixes.add(new PhoneNumberFormat("925", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("926", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("926", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("927", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("927", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("928", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("928", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("940", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("941", 9));
        // Four-digit prefixes, because only these 942x numbers are paired with 10 digits here.
        mptPhonePrefixes.add(new PhoneNumberFormat("9420", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9421", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9422", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9423", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9424", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9425", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9426", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9427", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9428", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("9429", 10));
        mptPhonePrefixes.add(new PhoneNumberFormat("943", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("944", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("945", 9));
        mptPhonePrefixes.add(new PhoneNumberFormat("950", 8));
        mptPhonePrefixes.add(new PhoneNumberFormat("951", 8));
        mptPhonePrefixes.add(new PhoneNumberFormat("952", 8));
        mptPhonePrefixes.add(new PhoneNumberFormat("953", 8));
        mptPhonePrefixes.add(new PhoneNumberFormat("954", 8));
        mptPhonePrefixes.add(new PhoneNumberFormat("955", 8));
        mptPhonePrefixes.add(new PhoneNumberFormat("956", 8));

        // Prefixes of two, three and four characters are mixed, and createFormat stops at the
        // first entry matching both prefix and length. A 9-digit number starting "8963" stops at
        // the "8963" entry. A 7-digit number starting "8963" fails there on length and then
        // matches "89" with count 7.
        mptPrefixes.add(new PhoneNumberFormat("8963", 9));
        mptPrefixes.add(new PhoneNumberFormat("8964", 9));
        mptPrefixes.add(new PhoneNumberFormat("8965", 9));
        mptPrefixes.add(new PhoneNumberFormat("8966", 9));
        mptPrefixes.add(new PhoneNumberFormat("8967", 9));
        mptPrefixes.add(new PhoneNumberFormat("8968", 9));

        mptPrefixes.add(new PhoneNumberFormat("81", 7));
        mptPrefixes.add(new PhoneNumberFormat("83", 7));
        mptPrefixes.add(new PhoneNumberFormat("84", 7));
        mptPrefixes.add(new PhoneNumberFormat("85", 7));
        mptPrefixes.add(new PhoneNumberFormat("86", 7));
        mptPrefixes.add(new PhoneNumberFormat("87", 7));
        mptPrefixes.add(new PhoneNumberFormat("89", 7));

        mptPrefixes.add(new PhoneNumberFormat("20", 7));
        mptPrefixes.add(new PhoneNumberFormat("21", 7));
        mptPrefixes.add(new PhoneNumberFormat("22", 7));
        mptPrefixes.add(new PhoneNumberFormat("23", 7));
        mptPrefixes.add(new PhoneNumberFormat("24", 7));

        mptPrefixes.add(new PhoneNumberFormat("50", 7));
        mptPrefixes.add(new PhoneNumberFormat("51", 7));
        mptPrefixes.add(new PhoneNumberFormat("52", 7));
        mptPrefixes.add(new PhoneNumberFormat("53", 7));
        mptPrefixes.add(new PhoneNumberFormat("54", 7));
        mptPrefixes.add(new PhoneNumberFormat("55", 7));
        mptPrefixes.add(new PhoneNumberFormat("56", 7));

        mptPrefixes.add(new PhoneNumberFormat("47", 8));
        mptPrefixes.add(new PhoneNumberFormat("49", 8));

        mptPrefixes.add(new PhoneNumberFormat("73", 8));

        mptPrefixes.add(new PhoneNumberFormat("91", 8));

        mptPrefixes.add(new PhoneNumberFormat("41", 8));
        mptPrefixes.add(new PhoneNumberFormat("43", 8));

        mptPrefixes.add(new PhoneNumberFormat("30", 8));
        mptPrefixes.add(new PhoneNumberFormat("31", 8));
        mptPrefixes.add(new PhoneNumberFormat("32", 8));
        mptPrefixes.add(new PhoneNumberFormat("33", 8));
        mptPrefixes.add(new PhoneNumberFormat("36", 8));

        mptPrefixes.add(new PhoneNumberFormat("250", 9));
        mptPrefixes.add(new PhoneNumberFormat("251", 9));
        // Within 255 only the four-digit prefixes 2557, 2559 and 2558 are listed. "255712345" (9
        // characters) matches "2557", while "255612345" matches no entry and is rejected.
        mptPrefixes.add(new PhoneNumberFormat("2557", 9));
        mptPrefixes.add(new PhoneNumberFormat("2559", 9));
        mptPrefixes.add(new PhoneNumberFormat("256", 9));
        mptPrefixes.add(new PhoneNumberFormat("400", 9));
        mptPrefixes.add(new PhoneNumberFormat("401", 9));
        mptPrefixes.add(new PhoneNumberFormat("402", 9));
        mptPrefixes.add(new PhoneNumberFormat("403", 9));
        mptPrefixes.add(new PhoneNumberFormat("404", 9));
        mptPrefixes.add(new PhoneNumberFormat("420", 9));
        mptPrefixes.add(new PhoneNumberFormat("421", 9));
        mptPrefixes.add(new PhoneNumberFormat("422", 9));
        mptPrefixes.add(new PhoneNumberFormat("423", 9));
        mptPrefixes.add(new PhoneNumberFormat("424", 9));
        mptPrefixes.add(new PhoneNumberFormat("425", 9));
        mptPrefixes.add(new PhoneNumberFormat("426", 9));
        mptPrefixes.add(new PhoneNumberFormat("427", 9));
        mptPrefixes.add(new PhoneNumberFormat("428", 9));
        mptPrefixes.add(new PhoneNumberFormat("429", 9));

        mptPrefixes.add(new PhoneNumberFormat("252", 9));
        mptPrefixes.add(new PhoneNumberFormat("253", 9));
        mptPrefixes.add(new PhoneNumberFormat("254", 9));
        mptPrefixes.add(new PhoneNumberFormat("2558", 9));
        mptPrefixes.add(new PhoneNumberFormat("257", 9));
        mptPrefixes.add(new PhoneNumberFormat("258", 9));
        mptPrefixes.add(new PhoneNumberFormat("259", 9));
        mptPrefixes.add(new PhoneNumberFormat("260", 9));
        mptPrefixes.add(new PhoneNumberFormat("261", 9));
        mptPrefixes.add(new PhoneNumberFormat("262", 9));
        mptPrefixes.add(new PhoneNumberFormat("263", 9));
        mptPrefixes.add(new PhoneNumberFormat("264", 9));
        mptPrefixes.add(new PhoneNumberFormat("265", 9));

        mptPrefixes.add(new PhoneNumberFormat("440", 9));
        mptPrefixes.add(new PhoneNumberFormat("441", 9));
        mptPrefixes.add(new PhoneNumberFormat("442", 9));
        mptPrefixes.add(new PhoneNumberFormat("443", 9));
        mptPrefixes.add(new PhoneNumberFormat("444", 9));
        mptPrefixes.add(new PhoneNumberFormat("445", 9));
        mptPrefixes.add(new PhoneNumberFormat("448", 9));
        mptPrefixes.add(new PhoneNumberFormat("449", 9));

        mptPrefixes.add(new PhoneNumberFormat("45", 9));
        mptPrefixes.add(new PhoneNumberFormat("34", 9));

        // "931" accepts 10 or 9 digits, but "932" only 10. A 9-digit number starting "932" becomes
        // ("932", 9), which this list does not hold.
        mecPhonePrefixes.add(new PhoneNumberFormat("931", 10));
        mecPhonePrefixes.add(new PhoneNumberFormat("932", 10));
        mecPhonePrefixes.add(new PhoneNumberFormat("931", 9));

        // Every CDMA prefix requires exactly 9 digits.
        cdmaPrefixes.add(new PhoneNumberFormat("973", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("991", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("947", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("948", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("949", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("964", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("965", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("966", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("967", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("968", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("969", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("980", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("981", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("982", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("983", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("984", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("985", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("986", 9));
        cdmaPrefixes.add(new PhoneNumberFormat("987", 9));

        // Both prefixes require exactly 10 digits; createFormat turns "9971234567" into ("997",
        // 10), which is in this list.
        ooredooPrefixes.add(new PhoneNumberFormat("997",10));
        ooredooPrefixes.add(new PhoneNumberFormat("996",10));

        telenorPrefixes.add(new PhoneNumberFormat("978",10));
        telenorPrefixes.add(new PhoneNumberFormat("979",10));



    }

    /**
     * Returns ("", 0) for a null number or one of three characters or fewer. Every table entry has
     * a positive count, so that pair never passes.
     */
    private static PhoneNumberFormat createFormat(String phoneNo, String operator) {
        String phoneNoPrefix = "";
        int phoneNoCount = 0;

        if (phoneNo != null) {
            // A length above three keeps the substrings in range: createFormat takes three
            // characters for non-MPT numbers, and no MPT prefix is longer than four.
            if (phoneNo.length() > 3) {
                if (operator.equals(OPERATOR_MPT)) {
                    // Without a match the prefix of the last entry tried is kept and the count stays 0
                    for (PhoneNumberFormat format: mptPrefixes) {
                        // Cuts as many leading characters as the entry's own prefix has, so two-,
                        // three- and four-character entries are each compared fairly.
                        phoneNoPrefix = phoneNo.substring(0, format.getPhoneNumber().length());

                        // For "2212345" (7 characters), every entry before "22" fails on its
                        // prefix, and "22" with length 7 matches, giving ("22", 7).
                        if (phoneNoPrefix.equals(format.getPhoneNumber()) && phoneNo.length() == format.getNumberCount()) {
                            phoneNoCount = format.getNumberCount();
                            break;
                        }
                    }
                } else {
                    // Non-MPT tables hold only three-character prefixes, so the first three
                    // characters and the full length are enough to look them up.
                    phoneNoPrefix = phoneNo.substring(0, 3);
                    phoneNoCount = phoneNo.length();
                }
            }
        }

        return new PhoneNumberFormat(phoneNoPrefix, phoneNoCount);
    }

    /**
     * operator must not be null, since it is compared with equals before any other check.
     */
    public static boolean isValidFormat(String phoneNo, String operator) {
        // Starts true so that an operator key matching none of the branches is reported valid.
        boolean valid = true;

        // Rebuilt on every call, so callers need not call init first.
        PhoneNumberDictionary.init();

        if (operator.equals(PhoneNumberDictionary.OPERATOR_MPT)) {
            // List.contains compares with PhoneNumberFormat's equals, so the result depends on how
            // that method weighs prefix and count.
            valid = PhoneNumberDictionary.mptPrefixes.contains(PhoneNumberDictionary.createFormat(phoneNo, operator));
        } else if (operator.equals(PhoneNumberDictionary.OPERATOR_MEC)) {
            valid = PhoneNumberDictionary.mecPhonePrefixes.contains(PhoneNumberDictionary.createFormat(phoneNo, operator));
        } else if (operator.equals(PhoneNumberDictionary.OPERATOR_CDMA)) {
            valid = PhoneNumberDictionary.cdmaPrefixes.contains(PhoneNumberDictionary.createFormat(phoneNo, operator));
        } else if(operator.equals(PhoneNumberDictionary.OPERATOR_OOREDOO)){
            valid = PhoneNumberDictionary.ooredooPrefixes.contains(PhoneNumberDictionary.createFormat(phoneNo,operator));
        } else if(operator.equals(PhoneNumberDictionary.OPERATOR_TELENOR)){
            valid = PhoneNumberDictionary.telenorPrefixes.contains(PhoneNumberDictionary.createFormat(phoneNo,operator));
        }

        return valid;
    }
}
