package com.nhn.shwestream;

/**
 * A subscription plan; the billing screens only keep a list of them.
 */
public class Plan {
}
