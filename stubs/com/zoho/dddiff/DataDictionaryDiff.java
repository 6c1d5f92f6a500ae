// Stand-in for the maker's DataDictionaryDiff: the difference between the data dictionaries of two
// builds, handed to the DB analyzer by the upgrade tool.
package com.zoho.dddiff;

public class DataDictionaryDiff {
}
