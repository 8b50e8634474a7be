/*
 * Pairs a did with an info string, both set by the only constructor and left public and mutable.
 */
package com.welteren.gcd10000.core.model;

public class CommonInfo {
    public CommonInfo(String did, String info ){
        this.did = did;
        this.info = info;
    }
    public String did;
    public String info;
}
