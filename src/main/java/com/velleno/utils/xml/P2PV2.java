package com.velleno.utils.xml;

/**
 * P2PList 中的一个 P2P 节点（ID、UUID、SubKey）
 */
public class P2PV2 {
    /**
     * A plain holder whose fields are all null until set.
     */
    public String id;
    public String uuid;
    public String SubKey;
}
