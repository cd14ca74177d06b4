/*
 * An immutable pair of a prefix string and a digit count, compared by value so that equal pairs
 * match as keys in hash sets and maps.
 */
package com.nhn.shwestream;

/**
 * Leading digits of a phone number and the total length a number with them has.
 */
public class PhoneNumberFormat {
    private final String phoneNumber;
    private final int numberCount;

    public PhoneNumberFormat(String phoneNumber, int numberCount) {
        this.phoneNumber = phoneNumber;
        this.numberCount = numberCount;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getNumberCount() {
        return numberCount;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneNumberFormat))
            return false;
        PhoneNumberFormat other = (PhoneNumberFormat) o;
        // Both fields must match; a null phoneNumber makes equals and hashCode throw
        // NullPointerException, because the constructor accepts null.
        return numberCount == other.numberCount && phoneNumber.equals(other.phoneNumber);
    }

    @Override
    public int hashCode() {
        // Example: a prefix whose hash is 100 with count 11 gives 100 * 31 + 11 = 3111; int
        // overflow simply wraps.
        return phoneNumber.hashCode() * 31 + numberCount;
    }
}
