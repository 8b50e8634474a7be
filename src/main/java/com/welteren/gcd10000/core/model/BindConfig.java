/*
 * Holds two public Strings, SCode and SCodeValid, each starting empty rather than null.
 */
package com.welteren.gcd10000.core.model;

public class BindConfig
{

    public String SCode = "";
    public String SCodeValid = "";

}
