/*
 * Pairs a request URL with its status code, both Strings starting empty.
 */
package com.welteren.gcd10000.core.model;

public class RESPONSESTATUS
{
    public String requestURL = "";
    public String statusCode = "";

}
